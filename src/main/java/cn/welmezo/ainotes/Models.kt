/*
 * Turns a JSON array into messages, skipping any element that isn't an object.
 */
package cn.welmezo.ainotes

import org.json.JSONArray

fun JSONArray.toMessageList(): List<NoteMessage> =
    (0 until length()).mapNotNull { index ->
        optJSONObject(index)?.let(NoteMessage.Companion::fromJson)
    }
