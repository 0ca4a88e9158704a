/*
 * Loads and replaces one text file named scratchpad.txt. A missing file reads as an empty string,
 * and save replaces the whole text.
 */
package cn.welmezo.ainotes

import android.content.Context
import java.io.File

/**
 * Keeps the scratchpad memory in the app's private files, which the phone encrypts.
 */
class ScratchpadStore(context: Context) {
    private val file = File(context.filesDir, "scratchpad.txt")

    fun load(): String = if (file.exists()) file.readText() else ""

    fun save(text: String) = file.writeText(text)
}
