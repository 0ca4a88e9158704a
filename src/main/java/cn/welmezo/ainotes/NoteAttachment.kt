/*
 * In-memory attachment: its raw bytes plus the name, MIME type and kind.
 */
package cn.welmezo.ainotes

data class NoteAttachment(
    val name: String,
    val mimeType: String,
    val kind: AttachmentKind,
    val data: ByteArray,
)
