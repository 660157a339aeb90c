/*
 * Serves inline completion for one editor on the backend. Constructing a handler registers it in a
 * shared map keyed by editor, where getOrNull finds it. startSuggestion refuses stale document
 * versions and starts a session whose hiding posts an event into a channel. It then returns a cold
 * flow that drains every variant into its own channel before emitting one signed suggestion. The
 * events flow is how those hide events reach a collector.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionProvider
import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.SignedInlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.receiveAsFlow
import java.util.concurrent.ConcurrentHashMap

class BackendInlineCompletionHandler(private val editor: Editor, private val provider: InlineCompletionProvider) {
  /**
   * Unlimited capacity means trySend from a hide callback never fails for lack of room while the
   * channel is open.
   */
  private val hiddenSessions = Channel<InlineCompletionBackendEvent>(Channel.UNLIMITED)

  /**
   * receiveAsFlow hands each event to only one collector, even if several are collecting.
   */
  val events: Flow<InlineCompletionBackendEvent> = hiddenSessions.receiveAsFlow()

  init {
    byEditor[editor] = this
  }

  fun startSuggestion(
    request: InlineCompletionRequest,
    expectedEditorVersion: Int,
    sessionId: InlineCompletionSessionId,
  ): Flow<SignedInlineCompletionSuggestion>? {
    // A stale version returns null before any session starts, so no session is left behind.
    if (editor.document.version != expectedEditorVersion) return null
    // The session starts when startSuggestion is called, before the returned flow is collected.
    InlineCompletionSession.start(request, sessionId) { finishType ->
      hiddenSessions.trySend(InlineCompletionBackendEvent(sessionId, finishType))
    }
    // Nothing from the provider runs until this flow is collected.
    return flow {
      // channels are filled before the suggestion is handed on: its collector stops after the first item
      val channels = provider.getSuggestion(request).getVariants().map { variant ->
        Channel<InlineCompletionElement>(Channel.UNLIMITED).also { channel ->
          variant.elements.collect { channel.send(it) }
          // Closing the channel marks the end of this variant's elements for whoever reads it.
          channel.close()
        }
      }
      emit(SignedInlineCompletionSuggestion(ChannelBackedSuggestion(channels), sessionId, expectedEditorVersion))
    }
  }

  companion object {
    /**
     * A later handler for the same editor replaces the earlier one in this map.
     */
    private val byEditor = ConcurrentHashMap<Editor, BackendInlineCompletionHandler>()

    fun getOrNull(editor: Editor): BackendInlineCompletionHandler? = byEditor[editor]
  }
}
