// Stand-in for the host's diff files and local diff editor: a plain replacement, not the real thing.
package com.intellij.diff.editor

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.ListSelection
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile

open class DiffViewerVirtualFile(name: String) : VirtualFile(name)

class SimpleDiffVirtualFile(val request: DiffRequest) : DiffViewerVirtualFile(request.title)

class ChainDiffVirtualFile(val chain: DiffRequestChain, name: String) : DiffViewerVirtualFile(name)

interface DiffVirtualFileWithProducers {
  fun collectDiffProducers(selectedOnly: Boolean): ListSelection<DiffRequestProducer>?
}

class DiffEditorViewerFileEditor(val editorViewer: Any) : FileEditor {
  override val name = "Diff"
}
