// Stand-in for the host's tree utilities: hands on to DefaultMutableTreeNode; not the real thing.
package com.intellij.util.ui.tree

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

object TreeUtil {
  fun treeNodeTraverser(root: DefaultMutableTreeNode) = TreeTraverser(root)

  class TreeTraverser(private val root: DefaultMutableTreeNode) {
    fun preOrderDfsTraversal(): List<TreeNode> = root.preorderEnumeration().toList()
  }
}
