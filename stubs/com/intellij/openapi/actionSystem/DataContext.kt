// Stand-in for the host's action data context: a plain replacement, not the real thing.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class DataKey<T>(val name: String)

object CommonDataKeys {
  val PROJECT = DataKey<Project>("project")
  val EDITOR = DataKey<Editor>("editor")
  val PSI_FILE = DataKey<PsiFile>("psi.File")
}

interface DataContext {
  fun <T> getData(key: DataKey<T>): T?
}
