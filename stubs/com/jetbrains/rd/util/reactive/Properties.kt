// Stand-in for the rd protocol's reactive properties and signals: a plain replacement, not the real thing.
package com.jetbrains.rd.util.reactive

class OptProperty<T : Any> {
  @Volatile var valueOrNull: T? = null
    private set

  fun set(value: T) {
    valueOrNull = value
  }

  override fun toString() = "$valueOrNull"
}

class RdSignal<T> {
  private var handler: ((T) -> Unit)? = null

  fun set(handler: (T) -> Unit) {
    this.handler = handler
  }

  fun fire(value: T) = handler?.invoke(value)
}
