/*
 * Draws the single notes screen from the view model's state flow and sends every user action back
 * to NotesViewModel, so the composables keep nothing of their own beyond the two launchers and the
 * list scroll position. Two keyed effects react to state: one scrolls to the newest message, the
 * other hands a finished download to the system share sheet and then consumes it. Picked files are
 * read fully into a NoteAttachment by readAttachment before the model sees them. The hold-to-talk
 * control brackets each press with a start and a finish recording call.
 */
package cn.welmezo.ainotes

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun NotesApp(model: NotesViewModel = viewModel()) {
    val state by model.state.collectAsState()
    val context = LocalContext.current
    // OpenDocument yields null when the user backs out, and that is ignored. Any exception while
    // reading, such as a stream that cannot be opened, goes to attachmentError instead of escaping
    // the callback.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) runCatching { readAttachment(context, uri) }.onSuccess(model::attach).onFailure(model::attachmentError)
    }
    // The grant result is ignored, so after granting the microphone the user must press again. The
    // press handler rechecks the permission each time.
    val askMicrophone = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    val busy = state.isSending || state.isRecording
    val conversation = rememberLazyListState()

    // Keyed on the last message's id, so it reruns only when a new message lands at the end rather
    // than on every recomposition. The emptiness check avoids scrolling to index -1.
    LaunchedEffect(state.messages.lastOrNull()?.id) {
        if (state.messages.isNotEmpty()) conversation.scrollToItem(state.messages.lastIndex)
    }

    // Restarts whenever state.download changes and returns at once when it is null.
    LaunchedEffect(state.download) {
        val download = state.download ?: return@LaunchedEffect
        // The authority is the package name plus .fileprovider, and the provider's configured
        // paths must include the folder holding download.file, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", download.file)
        // The read grant lets whichever app is chosen open the content URI without storage access
        // of its own.
        val share = Intent(Intent.ACTION_SEND).setType(download.mimeType).putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, download.file.name))
        // Called only after the chooser has been started. Because the effect is keyed on
        // state.download, the same download is not shared twice while it stays in state.
        model.consumeDownload()
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.pepper_icon), contentDescription = null, modifier = Modifier.size(32.dp))
                    Text("AI Notes", Modifier.padding(start = 8.dp).weight(1f), style = MaterialTheme.typography.titleLarge)
                    TextButton(onClick = model::toggleSettings) { Text("Settings") }
                }
                if (state.isSettingsOpen) {
                    Text("User ID: ${state.userId}")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Voice replies", Modifier.weight(1f))
                        // The switch ignores the value it is handed and calls toggleTts, so what
                        // it shows comes only from state.ttsEnabled.
                        Switch(checked = state.ttsEnabled, onCheckedChange = { model.toggleTts() })
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = model::resetUserId) { Text("Reset user ID") }
                        OutlinedButton(onClick = model::clearConversationHistory) { Text("Clear conversation history") }
                    }
                }
                Text(
                    if (state.isSummarizing) "Journal summary (refreshing...)" else "Journal summary",
                    style = MaterialTheme.typography.labelLarge,
                )
                Text(state.summary)
                // The weight takes all the height the other rows leave, which keeps the draft
                // field and buttons at the bottom. Keying items by id keeps each bubble's identity
                // as messages are added or cleared.
                LazyColumn(Modifier.weight(1f).fillMaxWidth(), conversation) {
                    items(state.messages, key = { it.id }) { Bubble(it) }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (state.status.isNotBlank()) Text(state.status, style = MaterialTheme.typography.bodySmall)
                state.attachment?.let { attachment ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Attached: ${attachment.name}", Modifier.weight(1f))
                        TextButton(onClick = model::clearAttachment) { Text("Remove attachment") }
                    }
                }
                OutlinedTextField(state.draft, model::setDraft, Modifier.fillMaxWidth(), label = { Text("Note or question") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Button(onClick = model::submit) { Text("Send") }
                    OutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }) { Text("Attach") }
                    // The pointerInput below is keyed on Unit, so its gesture coroutine starts
                    // once and keeps running while the background colour changes with isRecording.
                    Text(
                        "Hold to talk",
                        Modifier
                            .background(
                                if (state.isRecording) MaterialTheme.colorScheme.errorContainer else MaterialTheme.colorScheme.secondaryContainer,
                                RoundedCornerShape(20.dp),
                            )
                            .pointerInput(Unit) {
                                // Each press rechecks the permission, and without it the press
                                // only asks and records nothing. With it, recording starts on
                                // press and tryAwaitRelease suspends until the finger lifts or the
                                // gesture is cancelled. finishVoiceRecording runs in both cases,
                                // so every started recording is finished.
                                detectTapGestures(onPress = {
                                    val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                                    if (!granted) {
                                        askMicrophone.launch(Manifest.permission.RECORD_AUDIO)
                                    } else {
                                        model.startVoiceRecording()
                                        tryAwaitRelease()
                                        model.finishVoiceRecording()
                                    }
                                })
                            }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                    )
                    if (busy) OutlinedButton(onClick = model::cancel) { Text("Stop") }
                }
            }
        }
        // The empty onDismissRequest keeps back presses and outside taps from closing the
        // disclosure, so acceptAiDisclosure is the only way past it.
        if (state.isAiDisclosurePresented) {
            AlertDialog(
                onDismissRequest = {},
                title = { Text("AI disclosure") },
                text = {
                    Text("Your typed text, voice recordings and attachments are sent to an AI model through the acme server to write your notes and answers.")
                },
                confirmButton = { TextButton(onClick = model::acceptAiDisclosure) { Text("I understand") } },
            )
        }
        state.error?.let { error ->
            AlertDialog(
                onDismissRequest = model::dismissError,
                title = { Text("Something went wrong") },
                text = { Text(error) },
                confirmButton = { TextButton(onClick = model::dismissError) { Text("OK") } },
            )
        }
    }
}

@Composable
private fun Bubble(message: NoteMessage) {
    // Only USER messages align to the end with the primary container colour; every other role is
    // drawn at the start.
    val mine = message.role == MessageRole.USER
    Box(Modifier.fillMaxWidth().padding(vertical = 3.dp), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(
            message.content,
            Modifier
                .background(
                    if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    RoundedCornerShape(12.dp),
                )
                .padding(10.dp),
        )
    }
}

/**
 * Resolves the display name, MIME type and full contents of a picked URI through the content
 * resolver. The name falls back to the URI's last path segment and then to attachment. The type
 * falls back to application/octet-stream, which classifies as DOCUMENT.
 */
private fun readAttachment(context: Context, uri: Uri): NoteAttachment {
    val resolver = context.contentResolver
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        ?: uri.lastPathSegment ?: "attachment"
    val mimeType = resolver.getType(uri) ?: "application/octet-stream"
    // The whole file is read into memory. A null stream raises a NoteException naming the file,
    // and the picker callback passes it to attachmentError.
    val data = resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw NoteException("$name could not be read.")
    // Only the MIME prefix decides the kind: audio/mp4 gives AUDIO and application/pdf gives
    // DOCUMENT.
    val kind = when {
        mimeType.startsWith("image/") -> AttachmentKind.IMAGE
        mimeType.startsWith("audio/") -> AttachmentKind.AUDIO
        mimeType.startsWith("video/") -> AttachmentKind.VIDEO
        else -> AttachmentKind.DOCUMENT
    }
    return NoteAttachment(name, mimeType, kind, data)
}
