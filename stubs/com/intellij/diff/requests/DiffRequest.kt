// Stand-in for the host's diff request: a plain replacement, not the real thing.
package com.intellij.diff.requests

class DiffRequest(val title: String, val contents: List<String>)
