package cn.welmezo.ainotes

import java.io.File

/**
 * A file from a reply, written to the cache's shared/ folder and offered through the FileProvider.
 */
data class SharedDownload(
    val file: File,
    val mimeType: String,
)
