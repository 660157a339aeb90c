// Stand-in for the host's simple data context: a plain replacement, not the real thing.
package com.intellij.openapi.actionSystem.impl

import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey

class SimpleDataContext private constructor(private val values: Map<DataKey<*>, Any>) : DataContext {
  @Suppress("UNCHECKED_CAST")
  override fun <T> getData(key: DataKey<T>): T? = values[key] as T?

  class Builder {
    private val values = mutableMapOf<DataKey<*>, Any>()

    fun <T : Any> add(key: DataKey<T>, value: T?): Builder = apply { if (value != null) values[key] = value }

    fun build(): DataContext = SimpleDataContext(values)
  }

  companion object {
    fun builder() = Builder()
  }
}
