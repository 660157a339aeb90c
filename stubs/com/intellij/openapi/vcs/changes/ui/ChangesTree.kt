// Stand-in for the host's changes tree UI: a plain replacement, not the real thing.
package com.intellij.openapi.vcs.changes.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.LocalChangeList
import java.awt.Color
import java.beans.PropertyChangeListener
import java.beans.PropertyChangeSupport
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

abstract class ChangesBrowserNodeRenderer(val project: Project) {
  abstract fun append(fragment: String)

  abstract fun setIcon(icon: String?)
}

class ChangesBrowserNode<T : Any>(userObject: T) : DefaultMutableTreeNode(userObject) {
  /**
   * Always null in this stub. IntelliJ's node can return a background color for the file it holds.
   */
  fun getBackgroundColor(project: Project): Color? = null

  fun render(renderer: ChangesBrowserNodeRenderer) {
    val value = userObject
    renderer.append(
      when (value) {
        is LocalChangeList -> value.name
        is Change -> value.filePath.name
        is FilePath -> if (value.isDirectory) value.path else value.name
        else -> value.toString()
      }
    )
    renderer.setIcon(
      when (value) {
        is LocalChangeList -> "changeList"
        is FilePath -> if (value.isDirectory) "folder" else "file"
        is Change -> "file"
        else -> null
      }
    )
  }
}

class ChangesGroupingSupport(val project: Project, source: Any, showConflictsNode: Boolean) {
  private val support = PropertyChangeSupport(source)
  var grouping: Set<String> = emptySet()
    private set

  fun setGroupingKeysOrSkip(keys: Set<String>) {
    val old = grouping
    grouping = keys
    support.firePropertyChange("grouping", old, keys)
  }

  fun addPropertyChangeListener(listener: PropertyChangeListener) = support.addPropertyChangeListener(listener)

  companion object {
    const val DIRECTORY_GROUPING = "directory"
  }
}

object ChangesTree {
  val DEFAULT_GROUPING_KEYS = listOf(ChangesGroupingSupport.DIRECTORY_GROUPING)
}

class Content(val displayName: String?)

class ChangesViewContentManager {
  val contents = mutableMapOf<String, Content>()

  fun findContent(tabName: String): Content? = contents[tabName]

  companion object {
    fun getInstance(project: Project) = project.service { ChangesViewContentManager() }
  }
}

class TreeModelBuilder(val project: Project, private val grouping: Set<String>) {
  private val root = ChangesBrowserNode("root")

  /**
   * skipSingleDefault and data are ignored, so every list gets its own node. IntelliJ's builder
   * can leave out the node for a lone default list.
   */
  fun setChangeLists(lists: List<LocalChangeList>, skipSingleDefault: Boolean, data: Any?) = apply {
    lists.forEach { insert(ChangesBrowserNode(it), it.changes) { change -> change.filePath } }
  }

  fun setLocallyDeletedPaths(files: List<FilePath>) = setGroup("Locally Deleted", files)

  fun setModifiedWithoutEditing(files: List<FilePath>) = setGroup("Modified Without Checkout", files)

  fun setSwitchedFiles(files: Map<FilePath, String>) = setGroup("Switched Files", files.keys)

  fun setSwitchedRoots(roots: Map<FilePath, String>) = setGroup("Switched Roots", roots.keys)

  fun setLockedFolders(files: List<FilePath>) = setGroup("Locked Folders", files)

  fun setLogicallyLockedFiles(files: Map<FilePath, String>) = setGroup("Logically Locked", files.keys)

  fun setUnversioned(files: List<FilePath>) = setGroup("Unversioned Files", files)

  fun build() = DefaultTreeModel(root)

  private fun setGroup(tag: String, files: Collection<FilePath>) = apply {
    if (files.isNotEmpty()) insert(ChangesBrowserNode(tag), files) { it }
  }

  private fun <T : Any> insert(parent: ChangesBrowserNode<*>, items: Collection<T>, path: (T) -> FilePath) {
    root.add(parent)
    for (item in items) {
      var target = parent
      // Groups only by each item's immediate parent path, as one flat node per directory under the
      // group. IntelliJ nests directory nodes.
      if (ChangesGroupingSupport.DIRECTORY_GROUPING in grouping) {
        val directory = FilePath(path(item).parentPath, true)
        target = parent.children().toList().map { it as ChangesBrowserNode<*> }.firstOrNull { it.userObject == directory }
                 ?: ChangesBrowserNode(directory).also { parent.add(it) }
      }
      target.add(ChangesBrowserNode(item))
    }
  }
}
