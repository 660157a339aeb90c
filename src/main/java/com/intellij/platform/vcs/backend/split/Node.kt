/*
 * Renders changes-browser nodes into comparable presentation snapshots and carries node ids over
 * from an old tree to a rebuilt one. NodeModelRenderer collects the text fragments and icon that a
 * node's render call produces. toPresentationModel resets that renderer and turns one node into a
 * NodePresentation. tryReuseOldIds pairs equal siblings level by level. tryReuseOldLeafNodes then
 * gives leftover leaves with ids not found in the old tree the id of an equal, unused old leaf.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNodeRenderer
import java.awt.Color

/**
 * nodeId is mutable because the reuse functions overwrite it in place.
 */
internal class Node(var nodeId: Int, val presentation: NodePresentation) {
  val children = mutableListOf<Node>()
}

/**
 * Data-class equality over all four fields decides which old and new nodes count as the same.
 */
internal data class NodePresentation(val text: String, val icon: String?, val isHelperNode: Boolean, val backgroundColor: Color?)

internal class NodeModelRenderer(project: Project) : ChangesBrowserNodeRenderer(project) {
  val fragments = mutableListOf<String>()
  var renderedIcon: String? = null

  override fun append(fragment: String) {
    fragments += fragment
  }

  override fun setIcon(icon: String?) {
    renderedIcon = icon
  }
}

/**
 * The renderer is shared between calls, so it is cleared first. Otherwise the previous node's
 * fragments and icon would leak into this one.
 */
internal fun toPresentationModel(node: ChangesBrowserNode<*>, renderer: NodeModelRenderer): NodePresentation {
  renderer.fragments.clear()
  renderer.renderedIcon = null
  node.render(renderer)
  // A node counts as a helper only when its user object is a directory path.
  val isHelperNode = (node.userObject as? FilePath)?.isDirectory == true
  return NodePresentation(renderer.fragments.joinToString(""), renderer.renderedIcon, isHelperNode, node.getBackgroundColor(renderer.project))
}

// pairs siblings by presentation; a node keeps its old id only when all its children kept theirs, in order
internal fun tryReuseOldIds(oldRoots: List<Node>, newRoots: List<Node>) {
  // Old siblings with equal presentations sit in one list, so duplicates are paired in order.
  val unpaired = oldRoots.groupByTo(mutableMapOf()) { it.presentation }
  for (node in newRoots) {
    // For old siblings [X, X] and new [X], the new X takes the first old X. A new node with no
    // partner keeps its id.
    val old = unpaired[node.presentation]?.removeFirstOrNull() ?: continue
    // Children are settled first, because the parent's decision compares their final ids.
    tryReuseOldIds(old.children, node.children)
    // An old node with id 5 and children [6, 7] is matched by a new node with id 20. If both new
    // children took ids 6 and 7, the new node becomes 5. If a child kept a fresh id such as 21, it
    // stays 20.
    if (node.children.map { it.nodeId } == old.children.map { it.nodeId }) {
      node.nodeId = old.nodeId
    }
  }
}

// a leaf that still has a fresh id takes the id of an equal old leaf that no new node uses
internal fun tryReuseOldLeafNodes(oldRoots: List<Node>, newRoots: List<Node>) {
  val oldNodes = flatten(oldRoots)
  val oldIds = oldNodes.mapTo(mutableSetOf()) { it.nodeId }
  val newNodes = flatten(newRoots)
  val usedIds = newNodes.mapTo(mutableSetOf()) { it.nodeId }
  // Free leaves are old leaves whose id no new node carries yet.
  val freeOldLeaves = oldNodes.filter { it.children.isEmpty() && it.nodeId !in usedIds }.groupByTo(mutableMapOf()) { it.presentation }
  // Only leaves whose id is not found in the old tree are candidates, so reused ids are left
  // alone.
  for (leaf in newNodes.filter { it.children.isEmpty() && it.nodeId !in oldIds }) {
    // A leaf with no equal free old leaf keeps its fresh id.
    leaf.nodeId = freeOldLeaves[leaf.presentation]?.removeFirstOrNull()?.nodeId ?: continue
  }
}

private fun flatten(nodes: List<Node>): List<Node> = nodes.flatMap { listOf(it) + flatten(it.children) }
