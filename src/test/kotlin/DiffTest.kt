/*
 * Tests the backend diff editor. It checks which diff files open into a DiffRequestRemoteEditor
 * and what chain model each gets, how extractRequestChain handles every kind of diff file, and how
 * createDiffNavigatable reads remote and local viewers. It also checks that navigate puts index
 * and state back, and how tab names are shortened. Each test instance shares one project and its
 * FileEditorManager. The shared chain holds a one-sided and a two-sided request with index 1, so
 * its current request is the two-sided one.
 */
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.DiffRequestProducer
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.Side
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.ListSelection
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.openapi.vcs.changes.DiffPreviewProvider
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.vcs.backend.split.diff.BackendDiffFileEditorNavigatable
import com.intellij.platform.vcs.backend.split.diff.DiffRequestRemoteEditor
import com.intellij.platform.vcs.backend.split.diff.canExtractRequestChain
import com.intellij.platform.vcs.backend.split.diff.createDiffNavigatable
import com.intellij.platform.vcs.backend.split.diff.extractRequestChain
import com.intellij.platform.vcs.backend.split.diff.getDiffEditorTabName
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DiffTest {
  private val project = Project("test")
  private val editors = FileEditorManager.getInstance(project)
  private val oneSide = DiffRequest("one", listOf("text"))
  private val twoSides = DiffRequest("two", listOf("old", "new"))
  /**
   * Index 1 selects the two-sided request, so the chain's viewer model is two-sided.
   */
  private val chain = SimpleDiffRequestChain(listOf(DiffRequestProducer { oneSide }, DiffRequestProducer { twoSides }), 1)

  /**
   * single() also checks that opening gave exactly one editor.
   */
  private fun open(file: VirtualFile) = editors.openFile(file, true).single() as DiffRequestRemoteEditor

  /**
   * A preview file that also offers producers. It returns the given selection whatever
   * selectedOnly is.
   */
  private fun producersFile(selection: ListSelection<DiffRequestProducer>?) =
    object : PreviewDiffVirtualFile(object : DiffPreviewProvider {}), DiffVirtualFileWithProducers {
      override fun collectDiffProducers(selectedOnly: Boolean) = selection
    }

  @Test
  fun `diff file opens in a remote editor holding its chain model`() {
    // The handler keeps the very chain instance of the file, and its model takes the chain's index
    // 1.
    val handler = open(ChainDiffVirtualFile(chain, "chain")).handler!!
    assertSame(chain, handler.chain)
    assertEquals(1, handler.getChainModel()!!.index.valueOrNull)
    assertTrue(handler.getChainModel()!!.viewer.valueOrNull is TwoSideDiffViewerModel)
    // A simple file holding a one-sided request gets a one-side viewer model.
    assertTrue(open(SimpleDiffVirtualFile(oneSide)).handler!!.getChainModel()!!.viewer.valueOrNull is OneSideDiffViewerModel)
  }

  @Test
  fun `each kind of diff file gives its chain, other files none`() {
    val preview = PreviewDiffVirtualFile(object : ChainBackedDiffPreviewProvider {
      override fun createDiffRequestChain(): DiffRequestChain = chain
    })
    // A simple file is wrapped into a chain with a single producer that gives back the same
    // request instance.
    assertSame(oneSide, extractRequestChain(SimpleDiffVirtualFile(oneSide))!!.requests.single().process())
    assertSame(chain, extractRequestChain(ChainDiffVirtualFile(chain, "chain")))
    assertSame(chain, extractRequestChain(preview))
    // The selected index 1 of the producer selection becomes the chain's index.
    assertEquals(1, extractRequestChain(producersFile(ListSelection(chain.requests, 1)))!!.index)
    // A null selection gives no chain, as does a preview provider that is not chain-backed.
    assertNull(extractRequestChain(producersFile(null)))
    assertNull(extractRequestChain(PreviewDiffVirtualFile(object : DiffPreviewProvider {})))
    assertTrue(canExtractRequestChain(preview))
    // A plain file is not accepted, so opening it yields no editors.
    assertFalse(canExtractRequestChain(VirtualFile("a.txt")))
    assertEquals(emptyList<Any>(), editors.openFile(VirtualFile("a.txt"), true))
  }

  @Test
  fun `navigatable of a remote editor takes the model's index and state, and navigating puts them back`() {
    val file = ChainDiffVirtualFile(chain, "chain")
    // The state set next is editor index 1, caret offset 4.
    val editor = open(file)
    (editor.handler!!.getChainModel()!!.viewer.valueOrNull as TwoSideDiffViewerModel).state.set(TwoSideState(1, 4))
    val navigatable = createDiffNavigatable(project, file, editor)
    // The navigatable takes index 1 from the model and the state just set.
    assertEquals(BackendDiffFileEditorNavigatable(project, file, 1, TwoSideState(1, 4)), navigatable)
    navigatable!!.navigate(true)
    // After navigate, single() also checks that the file still has one editor.
    val model = (editors.getEditors(file).single() as DiffRequestRemoteEditor).handler!!.getChainModel()!!
    assertEquals(TwoSideState(1, 4), (model.viewer.valueOrNull as TwoSideDiffViewerModel).state.valueOrNull)
    assertEquals(1, model.index.valueOrNull)
  }

  @Test
  fun `navigatable of a local viewer takes the current change and caret`() {
    val file = DiffViewerVirtualFile("local")
    val changes = listOf("/a", "/b").map { Change(null, ContentRevision(FilePath(it), "")) }
    // Two editors with caret offsets 2 and 3.
    val editorsOf = List(2) { Editor(PsiFile(project, "f"), "").apply { caretModel.offset = it + 2 } }
    // The processor's current change is changes[1], so every navigatable here carries index 1.
    fun navigatable(viewer: Any?) = createDiffNavigatable(project, file, DiffEditorViewerFileEditor(ChangeViewDiffRequestProcessor(changes, changes[1], viewer)))
    // A one-side viewer yields the caret offset of its editor, 2.
    assertEquals(BackendDiffFileEditorNavigatable(project, file, 1, OneSideState(2)), navigatable(OnesideTextDiffViewer(editorsOf[0])))
    // A two-side viewer on the right side yields editor index 1 and that editor's caret offset, 3.
    assertEquals(BackendDiffFileEditorNavigatable(project, file, 1, TwoSideState(1, 3)), navigatable(TwosideTextDiffViewer(editorsOf, Side.RIGHT)))
    // A null viewer, or an editor not built on a change processor, gives no navigatable.
    assertNull(navigatable(null))
    assertNull(createDiffNavigatable(project, file, DiffEditorViewerFileEditor("other viewer")))
  }

  @Test
  fun `tab name is kept, cut at the first space, or shortened`() {
    assertEquals("short name.txt", getDiffEditorTabName("short name.txt"))
    // This long name contains a space, so it is cut at the first space, giving "Diff".
    assertEquals("Diff", getDiffEditorTabName("Diff of a very long file name.txt"))
    // This name has no space, so it is cut to its first 29 characters plus an ellipsis.
    assertEquals("/a/very/long/path/without/spa\u2026", getDiffEditorTabName("/a/very/long/path/without/spaces.txt"))
  }
}
