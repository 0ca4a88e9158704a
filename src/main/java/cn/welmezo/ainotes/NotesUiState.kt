/*
 * Holds everything the notes screen draws as one immutable value. The first six fields must be
 * supplied, while the draft, flags, error, status, attachment and download start empty, false or
 * null.
 */
package cn.welmezo.ainotes

import org.json.JSONObject

data class NotesUiState(
    val messages: List<NoteMessage>,
    val journal: JSONObject,
    val summary: String,
    val userId: String,
    val isAiDisclosurePresented: Boolean,
    val ttsEnabled: Boolean,
    val draft: String = "",
    val isSettingsOpen: Boolean = false,
    val error: String? = null,
    val status: String = "",
    val attachment: NoteAttachment? = null,
    val isRecording: Boolean = false,
    val isSending: Boolean = false,
    val isSummarizing: Boolean = false,
    val download: SharedDownload? = null,
) {
    /**
     * The history handed to the model: the messages without system observations.
     */
    val conversationMessages: List<NoteMessage>
        get() = messages.filterNot { isSystemObservation(it.content) }

    companion object {
        /**
         * The prefix check ignores leading whitespace but is case-sensitive: "  System
         * observation: x" counts, and "system observation: x" does not.
         */
        fun isSystemObservation(content: String): Boolean = content.trimStart().startsWith("System observation:")

        fun freshJournal(): JSONObject = JSONObject()
    }
}
