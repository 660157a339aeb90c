// Stand-in for the host's show diff action: a plain replacement, not the real thing.
package com.intellij.openapi.vcs.changes.actions.diff

import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.ListSelection
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.Change

object ShowDiffAction {
  fun showDiffForChange(project: Project, changes: List<Change>) {
    val producers = changes.map { change ->
      DiffRequestProducer {
        DiffRequest(change.filePath.path, listOf(change.beforeRevision?.content ?: "", change.afterRevision?.content ?: ""))
      }
    }
    val chain = SimpleDiffRequestChain.fromProducers(ListSelection(producers, 0))
    FileEditorManager.getInstance(project).openFile(ChainDiffVirtualFile(chain, changes.first().filePath.path), true)
  }
}
