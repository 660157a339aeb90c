// Stand-in for the host's concurrency helpers: a plain replacement, not the real thing.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger

fun Logger.errorIfNotMessage(e: Throwable) = error(e)
