/*
 * Holds one voice recording as raw bytes tagged with their MIME type.
 */
package cn.welmezo.ainotes

data class VoiceRecording(
    val mimeType: String,
    val data: ByteArray,
)
