/*
 * Immutable result of one chat exchange; its nullable fields mean no store name or scratchpad
 * update.
 */
package cn.welmezo.ainotes

import org.json.JSONObject

data class ChatReply(
    val prompt: String,
    val response: String,
    val journal: JSONObject,
    val toolCalls: Int,
    val downloads: List<NoteDownload>,
    val storeName: String?,
    val archivedPreviousDay: Boolean,
    val scratchpadUpdate: String?,
)
