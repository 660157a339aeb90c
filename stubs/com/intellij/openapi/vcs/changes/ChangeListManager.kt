// Stand-in for the host's change lists and local diff pieces: a plain replacement, not the real thing.
package com.intellij.openapi.vcs.changes

import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import java.util.concurrent.CopyOnWriteArrayList

class ContentRevision(val file: FilePath, val content: String)

class Change(val beforeRevision: ContentRevision?, val afterRevision: ContentRevision?) {
  val filePath: FilePath get() = (afterRevision ?: beforeRevision)!!.file
}

class LocalChangeList(val name: String) {
  val changes = mutableListOf<Change>()
}

open class ChangeListAdapter {
  open fun changeListsChanged() {}
}

/**
 * Lists here change only through these calls, and listeners run at once on the calling thread,
 * unlike IntelliJ, where the lists are filled by background version control refreshes.
 */
open class ChangeListManager {
  private val listeners = CopyOnWriteArrayList<ChangeListAdapter>()

  fun addChangeListListener(listener: ChangeListAdapter, disposable: Disposable) {
    listeners += listener
    disposable.whenDisposed { listeners -= listener }
  }

  protected fun notifyListeners() = listeners.forEach { it.changeListsChanged() }

  companion object {
    fun getInstance(project: Project): ChangeListManager = ChangeListManagerImpl.getInstanceImpl(project)
  }
}

class ChangeListManagerImpl : ChangeListManager() {
  val changeLists = mutableListOf(LocalChangeList("Changes"))
  val deletedFiles = mutableListOf<FilePath>()
  val modifiedWithoutEditing = mutableListOf<FilePath>()
  val switchedFilesMap = mutableMapOf<FilePath, String>()
  val switchedRoots = mutableMapOf<FilePath, String>()
  val lockedFolders = mutableListOf<FilePath>()
  val logicallyLockedFolders = mutableMapOf<FilePath, String>()
  val unversionedFilesPaths = mutableListOf<FilePath>()

  fun addChangeList(name: String) = LocalChangeList(name).also {
    changeLists += it
    notifyListeners()
  }

  fun addChange(change: Change) = moveChange(change, changeLists[0])

  fun moveChange(change: Change, list: LocalChangeList) {
    changeLists.forEach { it.changes -= change }
    list.changes += change
    notifyListeners()
  }

  fun addUnversionedFile(path: FilePath) {
    unversionedFilesPaths += path
    notifyListeners()
  }

  companion object {
    fun getInstanceImpl(project: Project) = project.service { ChangeListManagerImpl() }
  }
}

interface DiffPreviewProvider

interface ChainBackedDiffPreviewProvider : DiffPreviewProvider {
  fun createDiffRequestChain(): DiffRequestChain?
}

open class PreviewDiffVirtualFile(val provider: DiffPreviewProvider) : DiffViewerVirtualFile("Preview")

class ChangeViewDiffRequestProcessor(private val changes: List<Change>, private val currentChange: Change, val activeViewer: Any?) {
  fun iterateAllChanges(): List<Change> = changes

  fun getCurrentChange(): Change = currentChange
}
