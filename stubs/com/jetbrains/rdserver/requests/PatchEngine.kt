// Stand-in for the remote server's patch engine: nothing to wait for here; not the real thing.
package com.jetbrains.rdserver.requests

suspend fun awaitPatchEngine() {}
