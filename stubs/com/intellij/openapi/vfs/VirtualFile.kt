// Stand-in for the host's virtual file: a plain replacement, not the real thing.
package com.intellij.openapi.vfs

open class VirtualFile(val name: String) {
  override fun toString() = "${javaClass.simpleName}($name)"
}
