// Stand-in for the host's lifetime-to-disposable bridge: a plain replacement, not the real thing.
package com.intellij.openapi.rd

import com.intellij.openapi.Disposable
import com.jetbrains.rd.util.lifetime.Lifetime

fun Lifetime.createNestedDisposable(): Disposable = Disposable().also { onTermination(it::dispose) }
