// Stand-in for the host's VCS bundle and file paths: a plain replacement, not the real thing.
package com.intellij.openapi.vcs

object VcsBundle {
  /**
   * Returns the key itself and ignores params, unlike IntelliJ's bundle, which looks up the text
   * and fills in the params.
   */
  fun message(key: String, vararg params: Any): String = key
}

data class FilePath(val path: String, val isDirectory: Boolean = false) {
  val name: String get() = path.substringAfterLast('/')
  val parentPath: String get() = path.substringBeforeLast('/', "")
}
