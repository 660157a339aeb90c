// Stand-in for the host's inline completion element: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.elements

data class InlineCompletionElement(val text: String)
