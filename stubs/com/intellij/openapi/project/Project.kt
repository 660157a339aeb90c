// Stand-in for the host's project: a plain replacement, not the real thing.
package com.intellij.openapi.project

import java.util.concurrent.ConcurrentHashMap

class Project(val name: String) {
  val services = ConcurrentHashMap<Class<*>, Any>()

  inline fun <reified T : Any> service(crossinline create: () -> T): T = services.computeIfAbsent(T::class.java) { create() } as T

  override fun toString() = "Project($name)"
}
