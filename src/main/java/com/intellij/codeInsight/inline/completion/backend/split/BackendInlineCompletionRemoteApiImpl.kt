/*
 * Serves the backend half of the inline-completion remote API: each override wraps its work in
 * logAndIgnoreExceptions, so a failure is logged and the caller gets the method's default (null,
 * Unit or an empty flow). Editor and session work runs on the EDT, after resolving the editor from
 * its EditorId and, where needed, the alive session with the given id; misses are traced and end
 * the call quietly. getBackendSuggestion waits for awaitPatchEngine, rebuilds the request, asks
 * the editor's handler to start a suggestion and returns the first signed suggestion it yields.
 * The companion keeps the logger plus a table of log-message strings stored in encoded form,
 * decoded on first use and cached.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.getAliveSessionWithIdOrNull
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeInsight.inline.completion.split.rpc.fromRpc
import com.intellij.codeInsight.inline.completion.split.rpc.toRpc
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.jetbrains.rdserver.requests.awaitPatchEngine
import fleet.rpc.core.RpcFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.firstOrNull
import org.jetbrains.concurrency.errorIfNotMessage

/**
 * Every override must keep its body inside logAndIgnoreExceptions, because the remote caller only
 * ever sees the default value when anything throws.
 */
internal class BackendInlineCompletionRemoteApiImpl : BackendInlineCompletionRemoteApi {
  override suspend fun getBackendSuggestion(
    requestRpc: InlineCompletionRequestRpc,
    expectedEditorVersion: Int,
  ): SignedInlineCompletionSuggestionRpc? {
    return logAndIgnoreExceptions(null) {
      // The request is rebuilt from its rpc form only after awaitPatchEngine returns, so fromRpc
      // never runs before that wait ends.
      awaitPatchEngine()
      // When fromRpc gives null, the raw rpc request is traced between two table strings, and the
      // message is built only when trace is enabled.
      val request = requestRpc.fromRpc() ?: run {
        if (LOG.isTraceEnabled()) {
          LOG.trace(decryptString(-479900514, 479908412, 14576639112677L.toInt()) + requestRpc +
                    decryptString(-479900513, -479896582, 14576639112677L.toInt()))
        }

        // A non-local return out of getBackendSuggestion, allowed because logAndIgnoreExceptions
        // is inline; the caller gets null and no suggestion starts.
        return null
      }
      val sessionId = requestRpc.sessionId
      // If the request's editor has no handler, getOrNullLogging traces the editor and this also
      // returns null straight out of the method.
      val handler = BackendInlineCompletionHandler.getOrNullLogging(request.editor) ?: return null

      // startSuggestion runs on the EDT and receives the expected editor version and the session
      // id along with the rebuilt request.
      val signedSuggestionChannel = withContext(Dispatchers.EDT) {
        handler.startSuggestion(request, expectedEditorVersion, sessionId)
      }
      // Only the first element is read: a null channel and a channel that closes without sending
      // both give null, otherwise the suggestion is converted using the request's editor.
      signedSuggestionChannel?.firstOrNull()?.toRpc(request.editor)
    }
  }

  override suspend fun hideFromFrontend(
    editorId: EditorId,
    sessionId: InlineCompletionSessionId,
    finishType: InlineCompletionUsageTracker.ShownEvents.FinishType,
  ) {
    // Editor lookup, session lookup and hide sit in one EDT block with no suspension between them,
    // and return@withContext ends only that block, so a missing editor or session makes the call a
    // no-op apart from tracing.
    logAndIgnoreExceptions(Unit) {
      withContext(Dispatchers.EDT) {
        val editor = editorId.findEditorOrNullLogging() ?: return@withContext
        // The session must be alive and carry exactly this sessionId; otherwise nothing is hidden.
        val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return@withContext
        session.hide(finishType)
      }
    }
  }

  override suspend fun invokeTooltipAction(
    editorId: EditorId,
    sessionId: InlineCompletionSessionId,
    action: InlineCompletionTooltipAction,
  ) {
    logAndIgnoreExceptions(Unit) {
      withContext(Dispatchers.EDT) {
        val editor = editorId.findEditorOrNullLogging() ?: return@withContext
        val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return@withContext
        // The action receives a context built from the session's own request, not from whatever
        // component has focus.
        val dataContext = constructDataContextForAction(session)
        action.invoke(dataContext)
      }
    }
  }

  /**
   * Unlike the other methods, the lookups here use the non-logging variants, so a missing editor
   * or handler returns an empty flow without any trace output.
   */
  override suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> {
    return logAndIgnoreExceptions(RpcFlow.empty()) {
      withContext(Dispatchers.EDT) {
        val editor = editorId.findEditorOrNull() ?: return@withContext RpcFlow.empty()
        val handler = BackendInlineCompletionHandler.getOrNull(editor) ?: return@withContext RpcFlow.empty()
        // The handler's events are exposed to the frontend as an RpcFlow.
        handler.events.toRpc()
      }
    }
  }

  /**
   * Holds three keys, project, editor and PSI file, all from the session's request; the project is
   * taken from the request's file.
   */
  private fun constructDataContextForAction(session: InlineCompletionSession): DataContext {
    return SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, session.request.file.project)
      .add(CommonDataKeys.EDITOR, session.request.editor)
      .add(CommonDataKeys.PSI_FILE, session.request.file)
      .build()
  }

  /**
   * Behaves like findEditorOrNull but traces the id on a miss; the message string is only built
   * when trace is enabled.
   */
  private fun EditorId.findEditorOrNullLogging(): Editor? {
    val editor = findEditorOrNull()
    if (editor == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(decryptString(2073961011, -2073972900, 118349897800525L.toInt()) + this)
      }
    }
    return editor
  }

  // gets active session or returns null
  private fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNullLogging(
    editor: Editor,
    sessionId: InlineCompletionSessionId,
  ): InlineCompletionSession? {
    // On a miss both the session id and the editor are traced, so a lookup that failed can be
    // matched to its editor in the log.
    val session = getAliveSessionWithIdOrNull(editor, sessionId)
    if (session == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(decryptString(1273191744, 1273193081, 113096352031805L.toInt()) + sessionId +
                  decryptString(1273191745, 1273180085, 113096352031805L.toInt()) + editor)
      }
    }
    return session
  }

  /**
   * Same shape as the other logging lookups: the editor is traced only when no handler is found
   * and trace is enabled.
   */
  private fun BackendInlineCompletionHandler.Companion.getOrNullLogging(editor: Editor): BackendInlineCompletionHandler? {
    val handler = getOrNull(editor)
    if (handler == null) {
      if (LOG.isTraceEnabled()) {
        LOG.trace(decryptString(239039250, 239035603, 127333134453345L.toInt()) + editor)
      }
    }
    return handler
  }

  /**
   * Being inline lets a return inside block leave the calling method directly; Throwable, not only
   * Exception, is caught and passed to LOG.errorIfNotMessage before defaultValue is returned.
   */
  private inline fun <T> logAndIgnoreExceptions(defaultValue: T, block: () -> T): T {
    return try {
      block()
    }
    catch (e: Throwable) {
      LOG.errorIfNotMessage(e)
      defaultValue
    }
  }

  /**
   * encryptedStrings is filled when the class loads; decryptedStrings has the same ten slots and
   * caches each decoded entry, both indexed by the slot decryptString computes.
   */
  companion object {
    // packed string table, unpacked once when the class is loaded
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(10).also { strings ->
      val unpacked = unpackStrings("", '\u001c'.code, 80, strings, 0)
      // The second call starts writing at the slot count returned by the first, so the two
      // literals fill consecutive slots of the same table.
      unpackStrings("", ')'.code, 14, strings, unpacked)
    }
    private val decryptedStrings: Array<String?> = arrayOfNulls(10)
    private val LOG: Logger = Logger.getInstance(BackendInlineCompletionRemoteApiImpl::class.java)

    // splits a packed literal into length-prefixed chunks and unmasks each chunk
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      if (packed.isEmpty()) return start
      var count = start
      // Starting at -1 makes the first increment land on 0. With firstLength 3, chars 0..2 form
      // the first chunk, index becomes 3, the char at 3 gives the next length and that chunk
      // starts at 4.
      var index = -1
      var length = firstLength
      while (true) {
        index++
        val chars = packed.substring(index, index + length).toCharArray()
        var position = 0
        do {
          // The mask cycles every seven chars within a chunk, restarting at each chunk; position 8
          // uses 8 % 7 = 1, the second mask.
          val mask = when (position % 7) {
            0 -> 65
            1 -> 99
            2 -> 94
            3 -> 110
            4 -> 111
            5 -> 91
            else -> 126
          }
          // Each char is xored with key xor mask, so the same key byte yields a different
          // effective mask per position.
          chars[position] = (chars[position].code xor (key xor mask)).toChar()
          position++
        } while (position < chars.size)
        target[count++] = String(chars).intern()
        index += length
        // The packed text must end exactly where a chunk ends; a length char that points past the
        // end makes substring throw.
        if (index >= packed.length) {
          return count
        }
        length = packed[index].code
      }
    }

    // decodes an entry of the string table on first use and caches the result
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      val index = (selector xor key xor 0x397b) and 0xffff
      var value = decryptedStrings[index]
      if (value == null) {
        val chars = encryptedStrings[index]?.toCharArray() ?: return ""
        // The low byte of the first char selects an offset from keyOffset, and the same offset is
        // subtracted from both starting keys.
        val offset = keyOffset(chars[0].code and 0xff)
        val mixed = seed xor key
        // evenKey starts from the low byte of seed xor key, oddKey from the byte above it; a
        // negative result is lifted once by 256. Example: byte 10 and offset 30 give -20, then
        // 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char is decoded, its key is
        // rotated right by 3 within eight bits and xored with that decoded char, so each key
        // depends on all earlier decoded chars of the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and stored, so later calls for the same slot skip the decoding loop.
        value = String(chars).intern()
        decryptedStrings[index] = value
      }
      return value
    }

    /**
     * Maps a byte value to an offset; the else branch catches 255 and any value outside 0..254.
     */
    private fun keyOffset(value: Int): Int {
      return when (value) {
        0 -> 154
        1 -> 126
        2 -> 148
        3 -> 115
        4 -> 119
        5 -> 118
        6 -> 189
        7 -> 74
        8 -> 48
        9 -> 84
        10 -> 152
        11 -> 150
        12 -> 221
        13 -> 5
        14 -> 143
        15 -> 130
        16 -> 110
        17 -> 58
        18 -> 220
        19 -> 44
        20 -> 28
        21 -> 99
        22 -> 108
        23 -> 15
        24 -> 14
        25 -> 147
        26 -> 171
        27 -> 102
        28 -> 208
        29 -> 245
        30 -> 7
        31 -> 214
        32 -> 106
        33 -> 213
        34 -> 223
        35 -> 218
        36 -> 85
        37 -> 23
        38 -> 212
        39 -> 69
        40 -> 230
        41 -> 95
        42 -> 114
        43 -> 34
        44 -> 40
        45 -> 111
        46 -> 100
        47 -> 75
        48 -> 153
        49 -> 137
        50 -> 94
        51 -> 88
        52 -> 232
        53 -> 205
        54 -> 127
        55 -> 248
        56 -> 93
        57 -> 82
        58 -> 241
        59 -> 196
        60 -> 186
        61 -> 80
        62 -> 61
        63 -> 68
        64 -> 72
        65 -> 117
        66 -> 79
        67 -> 25
        68 -> 37
        69 -> 50
        70 -> 197
        71 -> 112
        72 -> 125
        73 -> 92
        74 -> 134
        75 -> 164
        76 -> 193
        77 -> 159
        78 -> 33
        79 -> 4
        80 -> 52
        81 -> 60
        82 -> 9
        83 -> 216
        84 -> 233
        85 -> 246
        86 -> 12
        87 -> 249
        88 -> 6
        89 -> 219
        90 -> 243
        91 -> 129
        92 -> 184
        93 -> 122
        94 -> 242
        95 -> 175
        96 -> 185
        97 -> 203
        98 -> 1
        99 -> 253
        100 -> 124
        101 -> 162
        102 -> 227
        103 -> 66
        104 -> 181
        105 -> 13
        106 -> 46
        107 -> 3
        108 -> 231
        109 -> 77
        110 -> 78
        111 -> 178
        112 -> 121
        113 -> 97
        114 -> 204
        115 -> 18
        116 -> 191
        117 -> 252
        118 -> 64
        119 -> 179
        120 -> 86
        121 -> 207
        122 -> 47
        123 -> 136
        124 -> 10
        125 -> 101
        126 -> 155
        127 -> 0
        128 -> 201
        129 -> 27
        130 -> 142
        131 -> 239
        132 -> 228
        133 -> 96
        134 -> 240
        135 -> 42
        136 -> 180
        137 -> 35
        138 -> 24
        139 -> 170
        140 -> 11
        141 -> 188
        142 -> 62
        143 -> 113
        144 -> 65
        145 -> 120
        146 -> 200
        147 -> 222
        148 -> 158
        149 -> 73
        150 -> 19
        151 -> 198
        152 -> 56
        153 -> 22
        154 -> 45
        155 -> 123
        156 -> 169
        157 -> 90
        158 -> 20
        159 -> 91
        160 -> 36
        161 -> 250
        162 -> 98
        163 -> 29
        164 -> 103
        165 -> 21
        166 -> 195
        167 -> 229
        168 -> 89
        169 -> 210
        170 -> 238
        171 -> 141
        172 -> 76
        173 -> 194
        174 -> 237
        175 -> 167
        176 -> 187
        177 -> 31
        178 -> 254
        179 -> 131
        180 -> 146
        181 -> 177
        182 -> 17
        183 -> 236
        184 -> 163
        185 -> 81
        186 -> 172
        187 -> 57
        188 -> 53
        189 -> 109
        190 -> 132
        191 -> 168
        192 -> 161
        193 -> 215
        194 -> 166
        195 -> 71
        196 -> 63
        197 -> 133
        198 -> 190
        199 -> 145
        200 -> 67
        201 -> 192
        202 -> 30
        203 -> 38
        204 -> 87
        205 -> 173
        206 -> 225
        207 -> 49
        208 -> 176
        209 -> 157
        210 -> 8
        211 -> 59
        212 -> 255
        213 -> 165
        214 -> 138
        215 -> 144
        216 -> 202
        217 -> 224
        218 -> 128
        219 -> 43
        220 -> 149
        221 -> 70
        222 -> 251
        223 -> 55
        224 -> 199
        225 -> 160
        226 -> 32
        227 -> 116
        228 -> 235
        229 -> 26
        230 -> 226
        231 -> 244
        232 -> 140
        233 -> 135
        234 -> 107
        235 -> 151
        236 -> 104
        237 -> 41
        238 -> 209
        239 -> 156
        240 -> 2
        241 -> 247
        242 -> 16
        243 -> 83
        244 -> 105
        245 -> 183
        246 -> 51
        247 -> 39
        248 -> 211
        249 -> 54
        250 -> 234
        251 -> 139
        252 -> 174
        253 -> 217
        254 -> 206
        else -> 182
      }
    }
  }
}
