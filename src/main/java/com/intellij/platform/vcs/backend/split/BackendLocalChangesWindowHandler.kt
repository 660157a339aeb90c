/*
 * Mirrors the project's local changes tree into an RD model for one client session, so a remote
 * front end can show it and ask for diffs. Each rebuild reads change list state through
 * TreeModelBuilder, walks the result in pre-order into fresh Node objects with new ids, then
 * compares id sets with model.tree.nodes to remove and add entries before setting the roots.
 * Change list events go through a merging queue that rebuilds and refreshes the title, while
 * grouping changes rebuild at once. The companion object holds a string table that is unpacked
 * once and decoded per entry on first use.
 */
package com.intellij.platform.vcs.backend.split

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.createNestedDisposable
import com.intellij.openapi.vcs.VcsBundle
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListAdapter
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.ChangeListManagerImpl
import com.intellij.openapi.vcs.changes.actions.diff.ShowDiffAction
import com.intellij.openapi.vcs.changes.ui.ChangesBrowserNode
import com.intellij.openapi.vcs.changes.ui.ChangesGroupingSupport
import com.intellij.openapi.vcs.changes.ui.ChangesTree
import com.intellij.openapi.vcs.changes.ui.ChangesViewContentManager
import com.intellij.openapi.vcs.changes.ui.TreeModelBuilder
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.util.ui.update.MergingUpdateQueue
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.LocalChangesWindowModel
import com.jetbrains.rd.ide.model.RdLocalChangesItem
import com.jetbrains.rd.util.lifetime.Lifetime

import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeNode

internal class BackendLocalChangesWindowHandler(private val session: ClientProjectSession, lifetime: Lifetime, val model: LocalChangesWindowModel) {
  /**
   * The queue and the change list listener are parented to this disposable, so both are released
   * when the lifetime ends.
   */
  private val disposable = lifetime.createNestedDisposable()

  /**
   * Requests arriving within 300 ms of each other are merged, and the queue is active from
   * creation.
   */
  private val queue = MergingUpdateQueue(decryptString(644290518, -644288535, 32379114147671L.toInt()), 300, true, null, disposable)
  val groupingSupport = ChangesGroupingSupport(session.project, this, false)

  /**
   * This counter never resets, so each rebuild hands out ids above every earlier one: if the first
   * rebuild makes 5 nodes with ids 1..5, the next starts at 6.
   */
  private var lastNodeId: Int = 0
  /**
   * Replaced whole on each rebuild, and holds no helper nodes, so showDiff and getNodeById see
   * only the latest tree.
   */
  private var idToDataMap: Map<Int, ChangesBrowserNode<*>> = emptyMap()

  /**
   * Holds the previous rebuild's top-level nodes, which are compared with the new ones before
   * being replaced.
   */
  private var roots: List<Node> = listOf()

  init {
    // An unknown id, or a node whose user object is not a Change, returns without showing
    // anything.
    model.showDiff.set { nodeId ->
      val node = idToDataMap[nodeId]
      val changeObject = node?.userObject as? Change ?: return@set
      ShowDiffAction.showDiffForChange(session.project, listOf(changeObject))
    }

    groupingSupport.setGroupingKeysOrSkip(ChangesTree.DEFAULT_GROUPING_KEYS.toSet())

    // A grouping change rebuilds straight away, skipping the queue, and leaves the title
    // untouched.
    groupingSupport.addPropertyChangeListener {
      rebuildTree()
    }

    ChangeListManager.getInstance(session.project).addChangeListListener(object : ChangeListAdapter() {
      override fun changeListsChanged() {
        scheduleUpdate()
      }
    }, disposable)

    // Builds the tree once so the model has content before any change list event arrives.
    rebuildTree()
    updateTitle()
  }

  fun getNodeById(id: Int): ChangesBrowserNode<*>? = idToDataMap[id]

  /**
   * Updates with the same identity are merged by the queue, so a burst of change list events
   * yields one rebuild and one title refresh.
   */
  private fun scheduleUpdate() {
    queue.queue(Update.create(decryptString(828722139, -828714494, 52530916266844L.toInt())) {
      rebuildTree()
      updateTitle()
    })
  }

  /**
   * Takes the tool window content's display name, or the bundle message when that content is
   * missing or has no name.
   */
  private fun updateTitle() {
    val content = ChangesViewContentManager.getInstance(session.project)
      .findContent(decryptString(2006510926, 2006508537, 95921793086922L.toInt()))
    (if (content == null) {
      VcsBundle.message(decryptString(2006510927, -2006506023, 95921793086922L.toInt()))
    }
    else {
      content.displayName ?: VcsBundle.message(decryptString(2006510927, -2006506023, 95921793086922L.toInt()))
    }).also {
      model.title.set(it)
    }
  }

  private fun rebuildTree() {
    // Runs under the session's client id, so the change list state read below belongs to that
    // client.
    ClientId.withClientId(session.clientId) {
      val impl = ChangeListManagerImpl.getInstanceImpl(session.project)

      val localChangesTreeModel = TreeModelBuilder(session.project, groupingSupport.grouping)
        .setChangeLists(impl.changeLists, false, null)
        .setLocallyDeletedPaths(impl.deletedFiles)
        .setModifiedWithoutEditing(impl.modifiedWithoutEditing)
        .setSwitchedFiles(impl.switchedFilesMap)
        .setSwitchedRoots(impl.switchedRoots)
        .setLockedFolders(impl.lockedFolders)
        .setLogicallyLockedFiles(impl.logicallyLockedFolders)
        .setUnversioned(impl.unversionedFilesPaths)
        .build()

      val localChangesItems = mutableListOf<Node>()
      val localChangesBrowserNodeToNodeModelMap = mutableMapOf<TreeNode, Node>()
      val nodeModelMap = mutableMapOf<Int, Node>()

      val modelRenderer = NodeModelRenderer(session.project)

      // Pre-order visits a parent before its children, so the parent lookup below already finds
      // the parent's Node, and children of the skipped root land in the top-level list.
      TreeUtil.treeNodeTraverser(localChangesTreeModel.root as DefaultMutableTreeNode).preOrderDfsTraversal().forEach { node ->
        (node as ChangesBrowserNode<*>)
        if (node != localChangesTreeModel.root) {
          val nodeId = ++lastNodeId

          val nodeDataModel = toPresentationModel(node, modelRenderer)
          val nodeModel = Node(nodeId, nodeDataModel)

          localChangesBrowserNodeToNodeModelMap[node] = nodeModel
          nodeModelMap[nodeId] = nodeModel

          localChangesBrowserNodeToNodeModelMap[node.parent]?.also { parent ->
            parent.children.add(nodeModel)
          } ?: localChangesItems.add(nodeModel)
        }
      }

      // Both calls must run before roots is overwritten on the next line, since they read the
      // previous rebuild's roots.
      tryReuseOldIds(roots, localChangesItems)
      tryReuseOldLeafNodes(roots, localChangesItems)
      roots = localChangesItems

      // Built after the reuse calls, so each key is the node's id as it stands then; the assert
      // fires if two shown nodes end up with the same id.
      idToDataMap = localChangesBrowserNodeToNodeModelMap.entries.fold(mutableMapOf()) { acc, (key, value) ->
        if (!value.presentation.isHelperNode) {
          val prevValue = acc.put(value.nodeId, key as ChangesBrowserNode<*>)
          assert(prevValue == null) {
            decryptString(1744928455, 1744925618, 96063788590667L.toInt()) + value +
            decryptString(1744928454, 1744903007, 96063788590667L.toInt()) + prevValue
          }
        }

        acc
      }

      // Unlike idToDataMap, this set also keeps helper nodes' ids, so they are still sent to the
      // model.
      val newNodes = localChangesBrowserNodeToNodeModelMap.values.fold(mutableSetOf<Int>()) { nodes, node -> nodes.apply { add(node.nodeId) } }
      val existingNodes = model.tree.nodes.keys

      // Only ids are compared, so an id present in both sets keeps its current model entry
      // unchanged.
      val nodesToRemove = existingNodes - newNodes
      val nodesToAdd = newNodes - existingNodes

      nodesToRemove.forEach { model.tree.nodes.remove(it) }
      nodesToAdd.forEach { id ->
        val item = nodeModelMap[id]!!
        model.tree.nodes[item.nodeId] = RdLocalChangesItem(
          children = item.children.map { it.nodeId },
          name = item.presentation.text,
          icon = item.presentation.icon,
          isHelperNode = item.presentation.isHelperNode,
          backgroundColor = item.presentation.backgroundColor
        )
      }
      // Roots are set last, after every id they refer to has been added to the node map.
      model.tree.roots.set(localChangesItems.map { it.nodeId })
    }
  }

  /**
   * Holds the packed string table and the lazily filled cache of decoded entries.
   */
  companion object {
    // Per-position xor keys used when unpacking the encoded string table
    private val CHUNK_KEYS = intArrayOf(97, 8, 33, 48, 31, 13, 69)

    // Key offset chosen by the low byte of an entry's first char
    private val BYTE_PERMUTATION = intArrayOf(
      108, 10, 132, 29, 206, 164, 217, 253, 153, 45,
      239, 95, 158, 245, 21, 181, 67, 148, 247, 162,
      172, 24, 25, 51, 94, 44, 167, 240, 131, 60,
      26, 72, 7, 37, 171, 33, 41, 227, 207, 138,
      38, 223, 49, 152, 4, 203, 84, 119, 197, 232,
      39, 3, 174, 170, 63, 225, 186, 106, 254, 221,
      218, 43, 210, 115, 213, 165, 112, 129, 32, 177,
      159, 85, 146, 110, 34, 187, 199, 163, 55, 36,
      104, 127, 237, 183, 69, 20, 230, 147, 71, 123,
      155, 35, 135, 126, 219, 87, 231, 111, 149, 160,
      204, 220, 198, 50, 182, 52, 28, 150, 235, 17,
      236, 185, 91, 241, 96, 68, 139, 88, 195, 242,
      125, 151, 214, 193, 64, 178, 102, 157, 140, 1,
      97, 226, 248, 80, 89, 8, 81, 27, 180, 201,
      86, 168, 244, 134, 246, 145, 61, 212, 42, 209,
      176, 173, 78, 251, 6, 83, 128, 11, 196, 14,
      175, 113, 79, 229, 73, 74, 179, 154, 65, 249,
      161, 58, 169, 15, 200, 188, 202, 22, 47, 57,
      117, 208, 144, 252, 194, 13, 56, 234, 90, 141,
      130, 59, 30, 2, 137, 255, 54, 5, 216, 101,
      66, 107, 109, 48, 40, 243, 166, 133, 9, 121,
      99, 192, 105, 189, 250, 12, 118, 136, 0, 75,
      215, 18, 228, 233, 224, 92, 238, 184, 98, 19,
      16, 93, 190, 205, 211, 23, 77, 114, 124, 100,
      120, 116, 222, 46, 82, 191, 156, 76, 70, 142,
      53, 122, 62, 143, 103, 31
    )

    private val encodedStrings: Array<String?>
    private val decodedStrings: Array<String?>

    // Splits the packed data into length-prefixed chunks and unpacks each one
    init {
      // The table has 16 slots, and decryptString indexes both arrays by slot.
      val strings = arrayOfNulls<String>(16)
      var count = 0
      var data = ""
      var length = data.length
      // The first chunk is 7 characters long, and each later length is read from the character
      // that follows a chunk.
      var chunkLength = 7
      var xorKey = 89
      var secondPart = false
      var pos = -1
      // After the first block runs out, the loop goes through the second block once, with chunk
      // length 24 and key 44, and then stops.
      while (length > 0) {
        pos++
        val chars = data.substring(pos, pos + chunkLength).toCharArray()
        var j = 0
        do {
          // The key mixes xorKey with the position's entry in CHUNK_KEYS: with xorKey 89 at j = 8
          // it uses CHUNK_KEYS[1] = 8, giving 89 xor 8 = 81.
          chars[j] = (chars[j].code xor (xorKey xor CHUNK_KEYS[j % 7])).toChar()
          j++
        } while (j < chars.size)
        strings[count++] = String(chars).intern()
        pos += chunkLength
        if (pos < length) {
          chunkLength = data[pos].code
          continue
        }
        if (secondPart) {
          break
        }
        data = ""
        length = data.length
        chunkLength = 24
        xorKey = 44
        pos = -1
        secondPart = true
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(16)
    }

    // Decodes an entry of the string table on first use and caches it
    private fun decryptString(slotSeed: Int, cipherSeed: Int, key: Int): String {
      // Masking with 0xffff keeps only the low 16 bits of the mixed seeds as the slot index.
      val slot = (slotSeed xor key xor 0xffffd882.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        // A slot with no packed entry returns an empty string and caches nothing.
        val chars = encodedStrings[slot]?.toCharArray() ?: return ""
        // The offset is looked up by the low byte of the entry's first encoded character.
        val offset = BYTE_PERMUTATION[chars[0].code and 0xff]
        val mixed = cipherSeed xor key
        // Subtracting can go below zero and is wrapped back into 0..255: a low byte of 10 with
        // offset 200 gives -190, then 66.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of the mixed seeds in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the decoded character, so
            // each step depends on the ones before it: key 66 with a decoded 'A' (65) becomes 9.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        // The result is cached, so later calls for this slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
