// Stand-in for the host's inline completion sessions: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker.ShownEvents.FinishType
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class InlineCompletionSessionId(val id: Long)

/**
 * Sessions are kept in one static map keyed by editor in this stub, while the host attaches the
 * session to the editor itself.
 */
class InlineCompletionSession(val request: InlineCompletionRequest, val id: InlineCompletionSessionId, private val onHide: (FinishType) -> Unit) {
  fun hide(finishType: FinishType) {
    if (sessions.remove(request.editor, this)) onHide(finishType)
  }

  companion object {
    private val sessions = ConcurrentHashMap<Editor, InlineCompletionSession>()

    fun start(request: InlineCompletionRequest, id: InlineCompletionSessionId, onHide: (FinishType) -> Unit) =
      InlineCompletionSession(request, id, onHide).also { sessions[request.editor] = it }

    fun getOrNull(editor: Editor): InlineCompletionSession? = sessions[editor]
  }
}
