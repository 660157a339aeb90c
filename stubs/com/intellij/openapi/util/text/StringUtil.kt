// Stand-in for the host's string utilities: a plain replacement, not the real thing.
package com.intellij.openapi.util.text

object StringUtil {
  fun shortenTextWithEllipsis(text: String, maxLength: Int, suffixLength: Int): String {
    if (text.length <= maxLength) return text
    return text.take(maxLength - suffixLength - 1) + "\u2026" + text.takeLast(suffixLength)
  }
}
