/*
 * Gives diff files a backend editor. The provider accepts a file when a request chain can be
 * extracted from it. The editor builds a handler whose chain model holds the chain index and a
 * one-side or two-side viewer model, chosen from the current request. The navigatable stores an
 * index and viewer state, reopens the file and writes both back into the new editor's model.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.DiffRequestChainModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

internal class DiffRequestRemoteEditor(val project: Project, val file: VirtualFile) : FileEditor {
  override val name: String = getDiffEditorTabName(file.name)
  /**
   * The handler is null when no request chain can be extracted from the file.
   */
  val handler: DiffRequestRemoteEditorHandler? = extractRequestChain(file)?.let { DiffRequestRemoteEditorHandler(it) }
}

internal class DiffRequestRemoteEditorHandler(val chain: DiffRequestChain) {
  /**
   * When chain.index is outside the request list, getOrNull gives null and the editor has no chain
   * model.
   */
  private val chainModel = chain.requests.getOrNull(chain.index)?.let { producer ->
    DiffRequestChainModel().apply {
      index.set(chain.index)
      // The current producer is processed here. Exactly one content gives a one-side viewer; any
      // other count gives a two-side one.
      viewer.set(if (producer.process().contents.size == 1) OneSideDiffViewerModel() else TwoSideDiffViewerModel())
    }
  }

  fun getChainModel(): DiffRequestChainModel? = chainModel
}

internal data class BackendDiffFileEditorNavigatable(val project: Project, val file: VirtualFile, val index: Int, val state: IPrintable?) : FileEditorNavigatable {
  override fun navigate(requestFocus: Boolean) {
    // openFile may return other editor types; only the first remote diff editor is used.
    val editor = FileEditorManager.getInstance(project).openFile(file, requestFocus).filterIsInstance<DiffRequestRemoteEditor>().firstOrNull()
    // Without a remote editor or a chain model, navigation does nothing.
    val model = editor?.handler?.getChainModel() ?: return
    model.index.set(index)
    // State is applied only when its type matches the viewer. A null or mismatched state leaves
    // the viewer's state untouched.
    when (val viewer = model.viewer.valueOrNull) {
      is OneSideDiffViewerModel -> (state as? OneSideState)?.let { viewer.state.set(it) }
      is TwoSideDiffViewerModel -> (state as? TwoSideState)?.let { viewer.state.set(it) }
    }
  }
}

internal class DiffRequestRemoteEditorProvider : FileEditorProvider {
  override fun accept(project: Project, file: VirtualFile) = canExtractRequestChain(file)

  override fun createEditor(project: Project, file: VirtualFile): FileEditor = DiffRequestRemoteEditor(project, file)
}
