// Stand-in for the rd protocol model of the local changes window: a plain replacement, not the real thing.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.RdSignal
import java.awt.Color

class LocalChangesWindowModel {
  val showDiff = RdSignal<Int>()
  val title = OptProperty<String>()
  val tree = RdLocalChangesTree()
}

class RdLocalChangesTree {
  val nodes = mutableMapOf<Int, RdLocalChangesItem>()
  val roots = OptProperty<List<Int>>()
}

data class RdLocalChangesItem(val children: List<Int>, val name: String, val icon: String?, val isHelperNode: Boolean, val backgroundColor: Color?)
