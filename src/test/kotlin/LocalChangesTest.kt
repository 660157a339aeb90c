/*
 * Tests BackendLocalChangesWindowHandler through the model it fills. It covers how the tree
 * mirrors change lists grouped by directory, how ids survive a rebuild after a change moves, and
 * that updates stop when the lifetime ends. It also covers immediate rebuilds on grouping changes,
 * showDiff and the title. Field initialisation adds a.txt and b.txt to the default list before any
 * test runs. start() builds the tree during construction. Later rebuilds are queued, so tests wait
 * with awaitQueue before reading the tree.
 */
import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.Content
import com.intellij.platform.vcs.backend.split.BackendLocalChangesWindowHandler
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LocalChangesTest {
  private val project = Project("test")
  /**
   * changes must be initialised before a and b, because newFile adds to it.
   */
  private val changes = ChangeListManagerImpl.getInstanceImpl(project)
  private val a = newFile("/p/src/a.txt")
  private val b = newFile("/p/src/b.txt")
  private val lifetime = Lifetime()
  private val model = LocalChangesWindowModel()

  /**
   * A change with no before-revision whose after-text is "text of " plus the path.
   */
  private fun newFile(path: String) = Change(null, ContentRevision(FilePath(path), "text of $path")).also { changes.addChange(it) }

  private fun start() = BackendLocalChangesWindowHandler(ClientProjectSession(project, ClientId("frontend")), lifetime, model)

  /**
   * The sleep gives the rebuild time to be queued. The empty invokeAndWait returns only after the
   * Swing queue has run what was posted before it.
   */
  private fun awaitQueue() {
    Thread.sleep(600)
    SwingUtilities.invokeAndWait {}
  }

  // each root as "name: child (helper?) [grandchildren]"
  private fun tree(): List<String> = model.tree.roots.valueOrNull!!.map { root ->
    val item = model.tree.nodes.getValue(root)
    // A root's line reads like "Changes: /p/src (helper)[a.txt, b.txt]".
    item.name + ": " + item.children.joinToString { id ->
      model.tree.nodes.getValue(id).let { child -> child.name + (if (child.isHelperNode) " (helper)" else "") + child.children.map { model.tree.nodes.getValue(it).name } }
    }
  }

  /**
   * Ids are collected depth first with duplicates kept, so a node reached twice shows up as a size
   * mismatch.
   */
  private fun reachable(ids: List<Int>): List<Int> = ids.flatMap { listOf(it) + reachable(model.tree.nodes.getValue(it).children) }

  /**
   * single() fails when the name is missing or appears more than once.
   */
  private fun idOf(name: String) = model.tree.nodes.entries.single { it.value.name == name }.key

  @Test
  fun `tree mirrors change lists and unversioned files under directory grouping`() {
    changes.addChangeList("Empty")
    changes.addUnversionedFile(FilePath("/p/new.txt"))
    start()
    // An empty list shows no children, and unversioned files get their own root with a directory
    // helper.
    assertEquals(listOf("Changes: /p/src (helper)[a.txt, b.txt]", "Empty: ", "Unversioned Files: /p (helper)[new.txt]"), tree())
    // A file leaf has no children, its name, the icon "file", no helper flag and no background
    // colour.
    assertEquals(RdLocalChangesItem(emptyList(), "a.txt", "file", false, null), model.tree.nodes[idOf("a.txt")])
  }

  @Test
  fun `rebuild keeps ids of unchanged nodes, a moved change keeps its id and gone nodes leave`() {
    newFile("/p/other/c.txt")
    start()
    // The item object is kept to check that the unchanged directory keeps the very same instance
    // after the rebuild.
    val srcItem = model.tree.nodes.getValue(idOf("/p/src"))
    val c = idOf("c.txt")
    val oldChanges = idOf("Changes")
    // The last change of the first list is c.txt, added after a and b.
    changes.moveChange(changes.changeLists[0].changes.last(), changes.addChangeList("Moved"))
    awaitQueue()
    assertEquals(listOf("Changes: /p/src (helper)[a.txt, b.txt]", "Moved: /p/other (helper)[c.txt]"), tree())
    assertSame(srcItem, model.tree.nodes[idOf("/p/src")])
    assertEquals(c, idOf("c.txt"))
    // The Changes root gets a new id, because its child list lost the other directory.
    assertTrue(oldChanges != idOf("Changes"))
    val shown = reachable(model.tree.roots.valueOrNull!!)
    // Every stored node is reachable from a root, and none is reachable twice.
    assertEquals(model.tree.nodes.keys, shown.toSet())
    assertEquals(shown.size, shown.toSet().size)
  }

  @Test
  fun `nothing updates once the lifetime ends`() {
    start()
    // Ending the lifetime before the new change means the queued rebuild must not show c.txt.
    lifetime.terminate()
    newFile("/p/src/c.txt")
    awaitQueue()
    assertEquals(listOf("Changes: /p/src (helper)[a.txt, b.txt]"), tree())
  }

  @Test
  fun `grouping change rebuilds at once`() {
    val handler = start()
    // No awaitQueue here: changing the grouping rebuilds before the call returns.
    handler.groupingSupport.setGroupingKeysOrSkip(emptySet())
    // Without grouping, the files sit directly under the list with no children.
    assertEquals(listOf("Changes: a.txt[], b.txt[]"), tree())
  }

  @Test
  fun `showDiff opens the change's diff, and nothing for helper or unknown ids`() {
    val handler = start()
    val editors = FileEditorManager.getInstance(project)
    // A helper id and an unknown id open no file.
    model.showDiff.fire(idOf("/p/src"))
    model.showDiff.fire(-1)
    assertEquals(emptyList<Any>(), editors.openFiles)
    model.showDiff.fire(idOf("b.txt"))
    // The node's user object is the very Change b.
    assertSame(b, handler.getNodeById(idOf("b.txt"))!!.userObject)
    val chain = (editors.openFiles.single() as ChainDiffVirtualFile).chain
    // The missing before-revision shows as empty content next to the file's text.
    assertEquals(listOf("", "text of /p/src/b.txt"), chain.requests.single().process().contents)
  }

  @Test
  fun `title is the content's display name when the handler starts`() {
    // the packed tables are empty, so the hidden tab name reads as the empty string
    ChangesViewContentManager.getInstance(project).contents[""] = Content("Local Changes")
    // The title is read when the handler starts, so the content must exist beforehand.
    start()
    assertEquals("Local Changes", model.title.valueOrNull)
  }
}
