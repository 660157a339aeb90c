// Stand-in for the host's text diff viewers: a plain replacement, not the real thing.
package com.intellij.diff.tools.util.side

import com.intellij.openapi.editor.Editor

enum class Side {
  LEFT, RIGHT;

  val index: Int get() = ordinal
}

class OnesideTextDiffViewer(val editor: Editor)

class TwosideTextDiffViewer(private val editors: List<Editor>, val currentSide: Side) {
  val currentEditor: Editor get() = editors[currentSide.index]
}
