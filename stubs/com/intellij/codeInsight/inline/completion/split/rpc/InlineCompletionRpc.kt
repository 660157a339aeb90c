// Stand-in for the host's inline completion RPC types: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.split.rpc

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import fleet.rpc.core.RpcFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.toList

data class InlineCompletionRequestRpc(val editorId: EditorId, val sessionId: InlineCompletionSessionId)

data class SignedInlineCompletionSuggestionRpc(val sessionId: InlineCompletionSessionId, val editorVersion: Int, val variants: List<List<String>>)

fun InlineCompletionRequestRpc.fromRpc(): InlineCompletionRequest? = editorId.findEditorOrNull()?.let { InlineCompletionRequest(it, it.file) }

suspend fun SignedInlineCompletionSuggestion.toRpc(@Suppress("UNUSED_PARAMETER") editor: Editor) =
  SignedInlineCompletionSuggestionRpc(sessionId, editorVersion, suggestion.getVariants().map { variant -> variant.elements.toList().map { it.text } })

fun <T> Flow<T>.toRpc(): RpcFlow<T> = RpcFlow(this)
