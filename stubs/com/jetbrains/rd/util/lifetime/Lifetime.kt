// Stand-in for the rd protocol's lifetime: a plain replacement, not the real thing.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

class Lifetime {
  private val terminations = CopyOnWriteArrayList<() -> Unit>()

  fun onTermination(action: () -> Unit) {
    terminations += action
  }

  /**
   * Runs the actions in the order they were added, and again on every call. rd runs termination
   * actions once, newest first.
   */
  fun terminate() = terminations.forEach { it() }
}
