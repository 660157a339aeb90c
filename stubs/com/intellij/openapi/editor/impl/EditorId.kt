// Stand-in for the host's editor ids: a plain replacement, not the real thing.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

data class EditorId(val value: Int) {
  companion object {
    internal val openEditors = ConcurrentHashMap<EditorId, Editor>()

    fun open(editor: Editor): EditorId = synchronized(openEditors) {
      EditorId(openEditors.size + 1).also { openEditors[it] = editor }
    }
  }
}

fun EditorId.findEditorOrNull(): Editor? = EditorId.openEditors[this]
