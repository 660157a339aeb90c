// Stand-in for the host's PSI file: a plain replacement, not the real thing.
package com.intellij.psi

import com.intellij.openapi.project.Project

class PsiFile(val project: Project, val name: String) {
  override fun toString() = "PsiFile($name)"
}
