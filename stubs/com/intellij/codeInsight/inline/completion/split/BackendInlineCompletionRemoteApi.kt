// Stand-in for the host's inline completion RPC API: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import fleet.rpc.core.RpcFlow

/**
 * A plain interface here with no RPC wiring, unlike the host's remote APIs, which are declared for
 * the RPC framework so their calls cross between frontend and backend.
 */
interface BackendInlineCompletionRemoteApi {
  suspend fun getBackendSuggestion(requestRpc: InlineCompletionRequestRpc, expectedEditorVersion: Int): SignedInlineCompletionSuggestionRpc?

  suspend fun hideFromFrontend(editorId: EditorId, sessionId: InlineCompletionSessionId, finishType: FinishType)

  suspend fun invokeTooltipAction(editorId: EditorId, sessionId: InlineCompletionSessionId, action: InlineCompletionTooltipAction)

  suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent>
}

data class InlineCompletionBackendEvent(val sessionId: InlineCompletionSessionId, val finishType: FinishType)

fun interface InlineCompletionTooltipAction {
  fun invoke(dataContext: DataContext)
}

data class SignedInlineCompletionSuggestion(val suggestion: InlineCompletionSuggestion, val sessionId: InlineCompletionSessionId, val editorVersion: Int)

fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNull(editor: Editor, sessionId: InlineCompletionSessionId) =
  getOrNull(editor)?.takeIf { it.id == sessionId }
