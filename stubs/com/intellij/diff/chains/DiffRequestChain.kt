// Stand-in for the host's diff request chains: a plain replacement, not the real thing.
package com.intellij.diff.chains

import com.intellij.diff.requests.DiffRequest
import com.intellij.openapi.ListSelection

fun interface DiffRequestProducer {
  /**
   * Takes no arguments here, unlike IntelliJ's DiffRequestProducer.process, which takes a context
   * and a progress indicator.
   */
  fun process(): DiffRequest
}

open class DiffRequestChain(val requests: List<DiffRequestProducer>, var index: Int)

class SimpleDiffRequestChain(requests: List<DiffRequestProducer>, index: Int) : DiffRequestChain(requests, index) {
  constructor(request: DiffRequest) : this(listOf(DiffRequestProducer { request }), 0)

  companion object {
    fun fromProducers(selection: ListSelection<DiffRequestProducer>) = SimpleDiffRequestChain(selection.list, selection.selectedIndex)
  }
}
