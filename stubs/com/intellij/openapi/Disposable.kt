// Stand-in for the host's disposables and list selection: a plain replacement, not the real thing.
package com.intellij.openapi

import java.util.concurrent.CopyOnWriteArrayList

class Disposable {
  private val onDispose = CopyOnWriteArrayList<() -> Unit>()
  private var disposed = false

  fun whenDisposed(action: () -> Unit) {
    onDispose += action
  }

  /**
   * Runs the registered actions once, on the first call. IntelliJ's Disposable is an interface
   * that is disposed through Disposer.
   */
  fun dispose() {
    if (!disposed) {
      disposed = true
      onDispose.forEach { it() }
    }
  }
}

class ListSelection<T>(val list: List<T>, val selectedIndex: Int)
