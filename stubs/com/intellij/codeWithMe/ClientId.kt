// Stand-in for the host's client ids: a plain replacement, not the real thing.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    private val current = ThreadLocal<ClientId?>()

    inline fun <T> withClientId(clientId: ClientId, action: () -> T): T {
      val previous = set(clientId)
      try {
        return action()
      }
      finally {
        set(previous)
      }
    }

    fun set(clientId: ClientId?): ClientId? = current.get().also { current.set(clientId) }
  }
}
