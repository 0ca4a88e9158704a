/*
 * The four kinds a picked attachment can be classified as.
 */
package cn.welmezo.ainotes

enum class AttachmentKind {
    IMAGE,
    AUDIO,
    VIDEO,
    DOCUMENT,
}
