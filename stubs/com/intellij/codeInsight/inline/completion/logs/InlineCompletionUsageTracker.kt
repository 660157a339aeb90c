// Stand-in for the host's inline completion usage tracker: a plain replacement, not the real thing.
package com.intellij.codeInsight.inline.completion.logs

object InlineCompletionUsageTracker {
  object ShownEvents {
    /**
     * Fewer values than the platform's FinishType enum.
     */
    enum class FinishType { SELECTED, ESCAPE_PRESSED, TYPED, INVALIDATED, OTHER }
  }
}
