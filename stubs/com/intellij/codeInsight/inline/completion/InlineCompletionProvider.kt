// Stand-in for the host's inline completion requests and providers: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion

import com.intellij.codeInsight.inline.completion.suggestion.InlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

data class InlineCompletionRequest(val editor: Editor, val file: PsiFile)

/**
 * Lacks the platform provider's id and isEnabled members.
 */
fun interface InlineCompletionProvider {
  suspend fun getSuggestion(request: InlineCompletionRequest): InlineCompletionSuggestion
}
