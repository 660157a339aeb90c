/*
 * Holds helpers for split-mode diff editors: they capture a diff tab's position as a navigatable,
 * turn diff virtual files into request chains, and shorten tab titles. createDiffNavigatable reads
 * the chain index and caret state either from a remote editor's chain model or from a local change
 * processor's active viewer. The file also fills a small string table when it is initialised and
 * decodes slots from it lazily. Because that table and the handlers array are set up by top-level
 * initialisers, the order of those declarations matters.
 */
package com.intellij.platform.vcs.backend.split.diff

import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.diff.chains.DiffRequestChain
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorViewerFileEditor
import com.intellij.diff.editor.DiffViewerVirtualFile
import com.intellij.diff.editor.DiffVirtualFileWithProducers
import com.intellij.diff.editor.SimpleDiffVirtualFile
import com.intellij.diff.tools.util.side.OnesideTextDiffViewer
import com.intellij.diff.tools.util.side.TwosideTextDiffViewer
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorNavigatable
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vcs.changes.ChainBackedDiffPreviewProvider
import com.intellij.openapi.vcs.changes.ChangeViewDiffRequestProcessor
import com.intellij.openapi.vcs.changes.PreviewDiffVirtualFile
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.rd.ide.model.diffViewer.OneSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.OneSideState
import com.jetbrains.rd.ide.model.diffViewer.TwoSideDiffViewerModel
import com.jetbrains.rd.ide.model.diffViewer.TwoSideState
import com.jetbrains.rd.util.string.IPrintable

// Fills the string tables from the packed data, XOR-decoding each chunk.
private fun initializeStrings() {
  val strings = arrayOfNulls<String>(7)
  var count = 0
  var data = ""
  var dataLength = data.length
  // Reset to two empty slots here, so this must run after the initialiser of handlers or it would
  // be overwritten back to null.
  handlers = arrayOfNulls(2)
  var chunkLength = 7
  // Starts at -1 because every chunk read first increments position, so the first chunk starts at
  // 0 and later chunks skip their length character.
  var position = -1
  outer@ while (dataLength > 0) {
    var xorKey = 58
    position++
    var chunk = data.substring(position, position + chunkLength)
    var mode = -1
    while (true) {
      val currentMode = mode
      val chars = chunk.toCharArray()
      var pos = 0
      do {
        // The key cycles with the character index, so a chunk of 7 or more characters uses all
        // seven values. Its character 7 uses the first key again.
        val key = when (pos % 7) {
          0 -> 36
          1 -> 22
          2 -> 32
          3 -> 83
          4 -> 80
          5 -> 86
          else -> 74
        }
        chars[pos] = (chars[pos].code xor (xorKey xor key)).toChar()
        pos++
      } while (pos < chars.size)
      // Interned so that equal decoded strings share one instance.
      val value = String(chars).intern()
      when (currentMode) {
        0 -> {
          strings[count++] = value
          position += chunkLength
          if (position >= dataLength) {
            encodedStrings = strings
            decodedStrings = arrayOfNulls(7)
            return
          } // string initialization is complete
          chunkLength = data[position].code
        }

        else -> {
          strings[count++] = value
          position += chunkLength
          if (position < dataLength) {
            chunkLength = data[position].code
            continue@outer
          }
          data = ""
          dataLength = data.length
          chunkLength = 14
          position = -1
        }
      }
      xorKey = 24
      position++
      chunk = data.substring(position, position + chunkLength)
      mode = 0
    }
  }
  encodedStrings = strings
  decodedStrings = arrayOfNulls(7)
}

/**
 * The result records which change in the chain is shown and, for text viewers, the caret position.
 * It returns null when any piece is missing or the editor is of another kind.
 */
fun createDiffNavigatable(
  project: Project,
  file: DiffViewerVirtualFile,
  editor: FileEditor,
): FileEditorNavigatable? {
  // Remote editors have no local viewer, so the index and viewer state come from the values last
  // reported by the chain model.
  if (editor is DiffRequestRemoteEditor) {
    val handler = editor.handler ?: return null
    val model = handler.getChainModel() ?: return null
    val index = model.index.valueOrNull ?: return null
    val viewerModel = model.viewer.valueOrNull ?: return null

    // Viewers other than one-side or two-side are still navigatable by index alone, with a null
    // state.
    val state: IPrintable? = when (viewerModel) {
      is OneSideDiffViewerModel -> viewerModel.state.valueOrNull
      is TwoSideDiffViewerModel -> viewerModel.state.valueOrNull
      else -> null
    }

    return BackendDiffFileEditorNavigatable(project, file, index, state)
  }
  else if (editor is DiffEditorViewerFileEditor) {
    val processor = editor.editorViewer as? ChangeViewDiffRequestProcessor ?: return null
    // indexOf returns -1 when the current change is not among the iterated changes, and that -1 is
    // passed on unchanged.
    val index = processor.iterateAllChanges().indexOf(processor.getCurrentChange())
    val viewer = processor.activeViewer ?: return null

    // Builds the same state types as the remote branch, so both paths give equivalent
    // navigatables. A two-side state also records which side holds the caret.
    val state: IPrintable? = when (viewer) {
      is OnesideTextDiffViewer -> OneSideState(caretOffset = viewer.editor.caretModel.offset)
      is TwosideTextDiffViewer -> TwoSideState(
        editorIndex = viewer.currentSide.index,
        caretOffset = viewer.currentEditor.caretModel.offset
      )
      else -> null
    }
    return BackendDiffFileEditorNavigatable(project, file, index, state)
  }
  else {
    return null
  }
}

/**
 * Answers for three file kinds only; extractRequestChain tests a fourth kind before
 * PreviewDiffVirtualFile.
 */
internal fun canExtractRequestChain(file: VirtualFile): Boolean {
  return file is SimpleDiffVirtualFile || file is ChainDiffVirtualFile || file is PreviewDiffVirtualFile
}

internal fun extractRequestChain(file: VirtualFile): DiffRequestChain? {
  // The first matching branch wins, so a file that fits several types is handled by the earliest
  // one listed.
  when (file) {
    is SimpleDiffVirtualFile -> {
      return SimpleDiffRequestChain(file.request)
    }
    is ChainDiffVirtualFile -> {
      return file.chain
    }
    is DiffVirtualFileWithProducers -> {
      // Passes false to collectDiffProducers and returns null if it yields no producers.
      val selection = file.collectDiffProducers(false) ?: return null
      return SimpleDiffRequestChain.fromProducers(selection)
    }
    is PreviewDiffVirtualFile -> {
      val provider = file.provider
      // Preview files whose provider cannot build a chain give null.
      return (provider as? ChainBackedDiffPreviewProvider)?.createDiffRequestChain()
    }
    else -> {
      return null
    }
  }
}

/**
 * Titles under 30 characters are kept. Otherwise a first word that ends before index 30 is used;
 * for example "Update build scripts for all modules" becomes "Update". A title with a leading
 * space or no early space is cut to 30 characters, with the ellipsis at the end because the suffix
 * length is 0.
 */
fun getDiffEditorTabName(tabName: String): String {
  if (tabName.length < 30) return tabName
  val spaceIndex = tabName.indexOf(' ')
  if (spaceIndex >= 1 && spaceIndex < 30) return tabName.substring(0, spaceIndex)
  return StringUtil.shortenTextWithEllipsis(tabName, 30, 0)
}


/**
 * Given two empty slots by initializeStrings during file initialisation.
 */
var handlers: Array<BackendInlineCompletionHandler?>? = null

private lateinit var encodedStrings: Array<String?>
private lateinit var decodedStrings: Array<String?>

/**
 * Evaluating this property runs initializeStrings once when the file's top-level state is first
 * initialised. It must follow the declarations above it.
 */
private val stringsReady: Unit = initializeStrings()

// Decodes the string in the slot selected by the keys and caches the result.
private fun decodeString(indexKey: Int, seedKey: Int, salt: Int): String? {
  // The slot is the low 16 bits of the three XOR-ed values, and it must fall within the seven
  // table entries.
  val slot = (indexKey xor salt xor -0x55b2) and 0xffff
  if (decodedStrings[slot] == null) {
    // An empty encoded slot gives an empty string and leaves the cache unset, so a later call
    // tries again.
    val cs = encodedStrings[slot]?.toCharArray() ?: return ""
    // The low byte of the first character picks the base that is subtracted from both key bytes.
    val tableKey =
      when (cs[0].code and 255) {
        0 -> 204
        1 -> 63
        2 -> 214
        3 -> 155
        4 -> 218
        5 -> 115
        6 -> 117
        7 -> 79
        8 -> 19
        9 -> 15
        10 -> 74
        11 -> 250
        12 -> 219
        13 -> 23
        14 -> 75
        15 -> 248
        16 -> 151
        17 -> 209
        18 -> 43
        19 -> 103
        20 -> 42
        21 -> 38
        22 -> 217
        23 -> 243
        24 -> 59
        25 -> 182
        26 -> 97
        27 -> 17
        28 -> 144
        29 -> 185
        30 -> 242
        31 -> 6
        32 -> 32
        33 -> 16
        34 -> 132
        35 -> 82
        36 -> 40
        37 -> 221
        38 -> 35
        39 -> 164
        40 -> 30
        41 -> 29
        42 -> 179
        43 -> 87
        44 -> 112
        45 -> 147
        46 -> 153
        47 -> 138
        48 -> 76
        49 -> 202
        50 -> 150
        51 -> 205
        52 -> 213
        53 -> 95
        54 -> 60
        55 -> 245
        56 -> 111
        57 -> 139
        58 -> 232
        59 -> 216
        60 -> 174
        61 -> 9
        62 -> 67
        63 -> 21
        64 -> 222
        65 -> 253
        66 -> 52
        67 -> 226
        68 -> 96
        69 -> 72
        70 -> 4
        71 -> 223
        72 -> 166
        73 -> 197
        74 -> 84
        75 -> 33
        76 -> 239
        77 -> 190
        78 -> 163
        79 -> 105
        80 -> 225
        81 -> 0
        82 -> 27
        83 -> 94
        84 -> 154
        85 -> 44
        86 -> 85
        87 -> 70
        88 -> 178
        89 -> 18
        90 -> 134
        91 -> 62
        92 -> 106
        93 -> 14
        94 -> 196
        95 -> 187
        96 -> 89
        97 -> 168
        98 -> 129
        99 -> 194
        100 -> 121
        101 -> 34
        102 -> 249
        103 -> 65
        104 -> 224
        105 -> 12
        106 -> 64
        107 -> 235
        108 -> 47
        109 -> 171
        110 -> 11
        111 -> 61
        112 -> 160
        113 -> 45
        114 -> 246
        115 -> 110
        116 -> 50
        117 -> 51
        118 -> 198
        119 -> 203
        120 -> 120
        121 -> 159
        122 -> 68
        123 -> 93
        124 -> 207
        125 -> 212
        126 -> 69
        127 -> 240
        128 -> 99
        129 -> 80
        130 -> 208
        131 -> 241
        132 -> 169
        133 -> 66
        134 -> 247
        135 -> 123
        136 -> 177
        137 -> 176
        138 -> 157
        139 -> 25
        140 -> 192
        141 -> 136
        142 -> 48
        143 -> 210
        144 -> 191
        145 -> 234
        146 -> 31
        147 -> 184
        148 -> 146
        149 -> 2
        150 -> 54
        151 -> 162
        152 -> 186
        153 -> 116
        154 -> 8
        155 -> 158
        156 -> 237
        157 -> 201
        158 -> 109
        159 -> 10
        160 -> 104
        161 -> 126
        162 -> 181
        163 -> 244
        164 -> 188
        165 -> 199
        166 -> 183
        167 -> 7
        168 -> 83
        169 -> 161
        170 -> 229
        171 -> 156
        172 -> 81
        173 -> 238
        174 -> 57
        175 -> 255
        176 -> 101
        177 -> 107
        178 -> 211
        179 -> 125
        180 -> 92
        181 -> 133
        182 -> 102
        183 -> 193
        184 -> 20
        185 -> 180
        186 -> 251
        187 -> 90
        188 -> 200
        189 -> 170
        190 -> 55
        191 -> 28
        192 -> 227
        193 -> 46
        194 -> 1
        195 -> 26
        196 -> 22
        197 -> 98
        198 -> 195
        199 -> 73
        200 -> 141
        201 -> 39
        202 -> 100
        203 -> 3
        204 -> 78
        205 -> 140
        206 -> 24
        207 -> 71
        208 -> 228
        209 -> 152
        210 -> 167
        211 -> 49
        212 -> 149
        213 -> 130
        214 -> 231
        215 -> 172
        216 -> 124
        217 -> 142
        218 -> 91
        219 -> 77
        220 -> 37
        221 -> 230
        222 -> 114
        223 -> 5
        224 -> 252
        225 -> 254
        226 -> 122
        227 -> 215
        228 -> 118
        229 -> 127
        230 -> 58
        231 -> 108
        232 -> 128
        233 -> 165
        234 -> 56
        235 -> 53
        236 -> 113
        237 -> 41
        238 -> 236
        239 -> 148
        240 -> 86
        241 -> 137
        242 -> 220
        243 -> 131
        244 -> 145
        245 -> 206
        246 -> 119
        247 -> 233
        248 -> 143
        249 -> 175
        250 -> 173
        251 -> 13
        252 -> 36
        253 -> 189
        254 -> 88
        else -> 135
      }
    // Each key is one byte of the seeds minus the table value, wrapped into 0..255. For example,
    // mixed 0x1234 with a table value of 60 gives evenKey 52 - 60 = -8, which becomes 248, and
    // oddKey 18 - 60 = -42, which becomes 214.
    val mixed = seedKey xor salt
    var evenKey = (mixed and 255) - tableKey
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 65535) ushr 8) - tableKey
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate keys. After each character its key is rotated right by 3
    // bits within a byte and XOR-ed with the decoded character, so each output depends on every
    // earlier character at the same parity.
    for (pos in cs.indices) {
      if (pos % 2 == 0) {
        cs[pos] = (cs[pos].code xor evenKey).toChar()
        evenKey = ((evenKey ushr 3) or (evenKey shl 5) xor cs[pos].code) and 255
      }
      else {
        cs[pos] = (cs[pos].code xor oddKey).toChar()
        oddKey = ((oddKey ushr 3) or (oddKey shl 5) xor cs[pos].code) and 255
      }
    }
    // Cached, so later calls with keys that map to the same slot return the stored string without
    // decoding again.
    decodedStrings[slot] = String(cs).intern()
  }
  return decodedStrings[slot]
}
