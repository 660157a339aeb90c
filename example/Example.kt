// The start: plays the host's part on files named by the arguments: <text file> <caret offset> <changed file>...
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionRemoteApiImpl
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.ContentRevision
import com.intellij.platform.vcs.backend.split.BackendLocalChangesWindowHandler
import com.intellij.platform.vcs.backend.split.diff.DiffRequestRemoteEditor
import com.intellij.platform.vcs.backend.split.diff.createDiffNavigatable
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.File
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

// host side: completes the word before the caret with the first longer word of the document that starts with it
val wordCompletion = InlineCompletionProvider { request ->
  val text = request.editor.document.text
  // The prefix is the run of letters and digits ending at the caret. For text "hello help" with
  // the caret at offset 8, take(8) gives "hello he" and the prefix is "he".
  val prefix = text.take(request.editor.caretModel.offset).takeLastWhile { it.isLetterOrDigit() }
  // The search scans the whole document from its start, including words after the caret, and keeps
  // the first word that is longer than the prefix and starts with it. For "hello help" with prefix
  // "he", that word is "hello". An empty prefix matches nothing, so no completion is offered.
  val word = Regex("\\w+").findAll(text).map { it.value }.firstOrNull { prefix.isNotEmpty() && it.length > prefix.length && it.startsWith(prefix) }
  object : InlineCompletionSuggestion {
    /**
     * The suggestion has at most one variant: the rest of the word after the prefix, such as "llo"
     * for "hello" after "he". When no word matched, the variant list is empty.
     */
    override suspend fun getVariants() = listOfNotNull(word).map { InlineCompletionVariant.build(flowOf(InlineCompletionElement(it.drop(prefix.length)))) }
  }
}

/**
 * Prints the tree depth first, indenting two more spaces per level, starting from the roots. When
 * the roots are unset, the list is empty and nothing is printed. getValue throws if a child id has
 * no entry in nodes.
 */
fun printTree(model: LocalChangesWindowModel, indent: String = "  ", ids: List<Int> = model.tree.roots.valueOrNull.orEmpty()) {
  for (id in ids) {
    val item = model.tree.nodes.getValue(id)
    println("$indent#$id ${item.name}${if (item.isHelperNode) " (helper)" else ""} children=${item.children}")
    printTree(model, "$indent  ", item.children)
  }
}

/**
 * exitProcess ends the JVM once host returns, even if other threads are still running.
 */
fun main(args: Array<String>) {
  runBlocking { host(args) }
  exitProcess(0)
}

/**
 * coroutineScope waits for the launched event collector, so that collector is cancelled at the end
 * of the completion part.
 */
suspend fun host(args: Array<String>) = coroutineScope {
  val project = Project("example")
  val textFile = File(args[0])
  // args[1] must parse as an Int. It becomes the caret offset that the word completion reads.
  val editor = Editor(PsiFile(project, textFile.name), textFile.readText()).apply { caretModel.offset = args[1].toInt() }
  // The constructor's init registers the handler for this editor in a shared map, so the result
  // needs no variable.
  BackendInlineCompletionHandler(editor, wordCompletion)
  val api: BackendInlineCompletionRemoteApi = BackendInlineCompletionRemoteApiImpl()
  val sessionId = InlineCompletionSessionId(1)
  // The collector starts before the session is hidden, so the hide event can be printed.
  val events = launch { api.getBackendEvents(editor.id).collect { println("event: $it") } }
  // Passing the document's current version makes the staleness check in startSuggestion pass.
  println("suggestion: " + api.getBackendSuggestion(InlineCompletionRequestRpc(editor.id, sessionId), editor.document.version))
  api.invokeTooltipAction(editor.id, sessionId) { context ->
    println("tooltip action sees: ${context.getData(CommonDataKeys.PROJECT)}, ${context.getData(CommonDataKeys.EDITOR)}, ${context.getData(CommonDataKeys.PSI_FILE)}")
  }
  // Hiding ends the session, and its onHide callback posts an event that the collector above
  // prints.
  api.hideFromFrontend(editor.id, sessionId, FinishType.ESCAPE_PRESSED)
  // The short pause lets the collector print the event before it is cancelled.
  delay(100)
  events.cancel()

  val changes = ChangeListManagerImpl.getInstanceImpl(project)
  // Each remaining argument becomes a Change with no before-revision, whose after-content is the
  // file's text.
  args.drop(2).map { File(it) }.forEach { changes.addChange(Change(null, ContentRevision(FilePath(it.absolutePath), it.readText()))) }
  val model = LocalChangesWindowModel()
  // The handler fills the model while it is being built, so the tree can be printed right away.
  val handler = BackendLocalChangesWindowHandler(ClientProjectSession(project, ClientId("frontend")), Lifetime(), model)
  println("tree:")
  printTree(model)
  println("title: '${model.title.valueOrNull}'")
  // Moves the last change of the first list into a new list named "Moved". The tree rebuild for
  // this happens later, not at once.
  changes.moveChange(changes.changeLists[0].changes.last(), changes.addChangeList("Moved"))
  Thread.sleep(600)
  // This empty invokeAndWait returns only after the Swing event queue has run the events posted
  // before it, so the rebuild is visible afterwards.
  SwingUtilities.invokeAndWait {}
  println("tree after the queue ran:")
  printTree(model)
  // Clearing the grouping keys rebuilds the tree at once, so no wait is needed before printing.
  handler.groupingSupport.setGroupingKeysOrSkip(emptySet())
  println("tree without grouping:")
  printTree(model)

  // Sorted ids make the choice repeatable. The first node whose user object is a Change is a file
  // node, not a helper. first throws if there is none.
  model.showDiff.fire(model.tree.nodes.keys.sorted().first { handler.getNodeById(it)?.userObject is Change })
  val fileEditors = FileEditorManager.getInstance(project)
  // The cast assumes the diff opened by showDiff is the most recently opened file.
  val diffFile = fileEditors.openFiles.last() as DiffViewerVirtualFile
  val diffEditor = fileEditors.getEditors(diffFile).single() as DiffRequestRemoteEditor
  println("diff tab: ${diffEditor.name}")
  (diffEditor.handler!!.getChainModel()!!.viewer.valueOrNull as TwoSideDiffViewerModel).state.set(TwoSideState(editorIndex = 1, caretOffset = 3))
  // The navigatable is built after the viewer state was set to editor 1, caret 3, so it captures
  // that state together with the chain index. It may be null.
  val navigatable = createDiffNavigatable(project, diffFile, diffEditor)
  println("navigatable: $navigatable")
  // navigate reopens the file and puts the captured index and state back into the editor's model.
  navigatable?.navigate(true)
  println("reopened: ${(fileEditors.getEditors(diffFile).single() as DiffRequestRemoteEditor).handler?.getChainModel()}")
}
