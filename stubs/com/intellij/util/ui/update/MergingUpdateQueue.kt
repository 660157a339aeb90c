// Stand-in for the host's merging update queue: a plain replacement over a Swing timer, not the real thing.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import javax.swing.Timer

/**
 * isActive and modalityComponent are ignored, so queued updates run once the timer fires.
 * IntelliJ's queue holds updates until it is activated when isActive is false.
 */
class MergingUpdateQueue(val name: String, mergingTimeSpan: Int, isActive: Boolean, modalityComponent: Any?, parent: Disposable?) {
  private val pending = LinkedHashMap<Any, Update>()
  private val timer = Timer(mergingTimeSpan) { flush() }.apply { isRepeats = false }
  @Volatile private var disposed = false

  init {
    parent?.whenDisposed {
      disposed = true
      timer.stop()
    }
  }

  fun queue(update: Update) {
    if (disposed) return
    synchronized(pending) { pending[update.identity] = update }
    timer.restart()
  }

  private fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    if (!disposed) updates.forEach { it.run() }
  }
}

abstract class Update(val identity: Any) : Runnable {
  companion object {
    fun create(identity: Any, runnable: Runnable): Update = object : Update(identity) {
      override fun run() = runnable.run()
    }
  }
}
