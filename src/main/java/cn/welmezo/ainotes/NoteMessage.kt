/*
 * One chat message that round-trips through JSON: toJson writes snake_case keys and a lowercase
 * role, and fromJson reads them back with defaults.
 */
package cn.welmezo.ainotes

import java.util.UUID

import org.json.JSONObject

data class NoteMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: MessageRole,
    val content: String,
    val createdAt: Long = System.currentTimeMillis(),
) {
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("role", role.name.lowercase())
        .put("content", content)
        .put("created_at", createdAt)

    companion object {
        fun fromJson(value: JSONObject): NoteMessage = NoteMessage(
            id = value.optString("id", UUID.randomUUID().toString()),
            role = if (value.optString("role") == "assistant") MessageRole.ASSISTANT else MessageRole.USER,
            content = value.optString("content"),
            createdAt = value.optLong("created_at", System.currentTimeMillis()),
        )
    }
}
