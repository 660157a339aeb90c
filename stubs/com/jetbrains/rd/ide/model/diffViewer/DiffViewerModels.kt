// Stand-in for the rd protocol model of remote diff viewers: a plain replacement, not the real thing.
package com.jetbrains.rd.ide.model.diffViewer

import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.string.IPrintable

class DiffRequestChainModel {
  val index = OptProperty<Int>()
  val viewer = OptProperty<Any>()

  override fun toString() = "DiffRequestChainModel(index=$index, viewer=$viewer)"
}

class OneSideDiffViewerModel {
  val state = OptProperty<OneSideState>()

  override fun toString() = "OneSideDiffViewerModel(state=$state)"
}

class TwoSideDiffViewerModel {
  val state = OptProperty<TwoSideState>()

  override fun toString() = "TwoSideDiffViewerModel(state=$state)"
}

data class OneSideState(val caretOffset: Int) : IPrintable

data class TwoSideState(val editorIndex: Int, val caretOffset: Int) : IPrintable
