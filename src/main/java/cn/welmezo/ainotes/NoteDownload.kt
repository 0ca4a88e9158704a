/*
 * A file offered for download, with its content held as Base64 text.
 */
package cn.welmezo.ainotes

data class NoteDownload(
    val filename: String,
    val mimeType: String,
    val base64Data: String,
)
