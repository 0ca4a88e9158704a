/*
 * Marks who wrote a message; NoteMessage stores it as lowercase text.
 */
package cn.welmezo.ainotes

enum class MessageRole {
    USER,
    ASSISTANT,
}
