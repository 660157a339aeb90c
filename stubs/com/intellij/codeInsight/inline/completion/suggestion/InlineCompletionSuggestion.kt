// Stand-in for the host's inline completion suggestion: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.suggestion

import com.intellij.codeInsight.inline.completion.elements.InlineCompletionElement
import kotlinx.coroutines.flow.Flow

interface InlineCompletionSuggestion {
  suspend fun getVariants(): List<InlineCompletionVariant>
}

class InlineCompletionVariant private constructor(val elements: Flow<InlineCompletionElement>) {
  companion object {
    fun build(elements: Flow<InlineCompletionElement>) = InlineCompletionVariant(elements)
  }
}
