// Stand-in for the host's EDT dispatcher: hands on to kotlinx-coroutines-swing; not the real thing.
package com.intellij.openapi.application

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing

val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing
