/*
 * Tests the backend inline completion API against a handler whose provider always offers two
 * variants, ["a", "b"] and ["c"]. It covers the signed suggestion, hiding and the backend event it
 * causes, and tooltip actions with their data context. It also covers refusals for unknown
 * editors, editors without a handler, stale versions and foreign session ids. Each test builds its
 * own editor and registers the handler in init, so sessions from one test do not share an editor
 * with another.
 */
import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionRemoteApiImpl
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionVariant
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class InlineCompletionTest {
  private val project = Project("test")
  /**
   * The document starts as "hello"; the provider never reads it.
   */
  private val editor = Editor(PsiFile(project, "a.txt"), "hello")
  private val api: BackendInlineCompletionRemoteApi = BackendInlineCompletionRemoteApiImpl()
  private val sessionId = InlineCompletionSessionId(7)

  init {
    BackendInlineCompletionHandler(editor, InlineCompletionProvider {
      object : InlineCompletionSuggestion {
        /**
         * The variants are fixed and ignore the request.
         */
        override suspend fun getVariants() = listOf(listOf("a", "b"), listOf("c")).map { texts ->
          InlineCompletionVariant.build(elements = flowOf(*texts.map { InlineCompletionElement(it) }.toTypedArray()))
        }
      }
    })
  }

  /**
   * The defaults name this editor at its current version, so the request is neither unknown nor
   * stale.
   */
  private suspend fun suggest(id: EditorId = editor.id, version: Int = editor.document.version) =
    api.getBackendSuggestion(InlineCompletionRequestRpc(id, sessionId), version)

  @Test
  fun `suggestion carries session, version and each variant's elements in order`() = runBlocking {
    // One edit brings the document to version 1, which the signed suggestion must echo.
    editor.document.text = "hello!"
    // Each variant arrives as the texts of its elements, in emission order.
    assertEquals(SignedInlineCompletionSuggestionRpc(sessionId, 1, listOf(listOf("a", "b"), listOf("c"))), suggest())
  }

  @Test
  fun `hide from frontend ends the session`() = runBlocking {
    suggest()
    api.hideFromFrontend(editor.id, sessionId, FinishType.SELECTED)
    // Hiding with the matching session id removes the editor's session.
    assertNull(InlineCompletionSession.getOrNull(editor))
  }

  @Test
  fun `tooltip action gets project, editor and file`() = runBlocking {
    suggest()
    // The action records the project, editor and file it finds in the data context.
    var seen: List<Any?> = emptyList()
    api.invokeTooltipAction(editor.id, sessionId) {
      seen = listOf(it.getData(CommonDataKeys.PROJECT), it.getData(CommonDataKeys.EDITOR), it.getData(CommonDataKeys.PSI_FILE))
    }
    assertEquals(listOf(project, editor, editor.file), seen)
  }

  @Test
  fun `hidden session comes back as a backend event`() = runBlocking {
    // The flow is taken before the suggestion exists and read only after hiding. first() returns
    // the first event and stops collecting.
    val events = api.getBackendEvents(editor.id)
    suggest()
    api.hideFromFrontend(editor.id, sessionId, FinishType.ESCAPE_PRESSED)
    assertEquals(InlineCompletionBackendEvent(sessionId, FinishType.ESCAPE_PRESSED), events.first())
  }

  @Test
  fun `unknown editor, editor without handler and stale version give no suggestion`() = runBlocking {
    // Id -1 belongs to no editor; the second editor exists but has no handler.
    assertNull(suggest(id = EditorId(-1)))
    assertNull(suggest(id = Editor(PsiFile(project, "b.txt"), "").id))
    // A version ahead of the document counts as stale, and no session is left started afterwards.
    assertNull(suggest(version = editor.document.version + 1))
    assertNull(InlineCompletionSession.getOrNull(editor))
  }

  @Test
  fun `another session id leaves the session alone`() = runBlocking {
    suggest()
    // Id 8 differs from the running session's 7, so neither hiding nor the tooltip action touches
    // it.
    api.hideFromFrontend(editor.id, InlineCompletionSessionId(8), FinishType.SELECTED)
    var invoked = false
    api.invokeTooltipAction(editor.id, InlineCompletionSessionId(8)) { invoked = true }
    assertNotNull(InlineCompletionSession.getOrNull(editor))
    assertTrue(!invoked)
  }

  @Test
  fun `unknown editor gives an empty event flow`() = runBlocking {
    // For an unknown editor the flow ends with no items, so toList returns.
    assertEquals(emptyList<InlineCompletionBackendEvent>(), api.getBackendEvents(EditorId(-1)).toList())
  }
}
