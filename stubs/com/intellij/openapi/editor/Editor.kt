// Stand-in for the host's editor: a plain replacement, not the real thing.
package com.intellij.openapi.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.psi.PsiFile

class Editor(val file: PsiFile, text: String) {
  val document = Document(text)
  val caretModel = CaretModel()
  val id = EditorId.open(this)

  override fun toString() = "Editor(${file.name})"
}

class Document(text: String) {
  var version = 0
    private set
  var text = text
    set(value) {
      field = value
      version++
    }
}

class CaretModel {
  var offset = 0
}
