/*
 * Keeps a notes chat screen in one StateFlow of NotesUiState and stores messages, journal,
 * summary, user ID, store ID and toggles in SharedPreferences. A typed turn or a recording goes
 * through sendTurn, which configures a store ID when needed, calls PepperOrchestrator, appends the
 * reply and then prepares downloads, spoken audio and a refreshed summary. Recording has two
 * phases: a beep, then a delayed job that starts capture, with finishVoiceRecording either
 * dropping a release that came too early or stopping and sending. The Job fields track work in
 * flight so that cancel, resetUserId and onCleared can stop it.
 */
package cn.welmezo.ainotes

import android.app.Application
import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.util.Base64
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class NotesViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("ai_notes", Context.MODE_PRIVATE)
    private val scratchpadStore = ScratchpadStore(application)
    private val api = PepperOrchestrator()
    private val recorder = VoiceRecorder(application)
    /**
     * A stored value that parses as a UUID is kept in lowercase; a missing or malformed one is
     * replaced by a random ID, which init then writes back.
     */
    private var userId = canonicalId(prefs.getString(KEY_USER_ID, null))
        ?: UUID.randomUUID().toString().lowercase()
    /**
     * An empty value means no store is configured yet; prepareUserStore or the first sendTurn
     * fills it in.
     */
    private var storeId = prefs.getString(KEY_STORE_ID, "").orEmpty()
    /**
     * Loaded once and replaced only when a reply carries a scratchpad update.
     */
    private var scratchpad = scratchpadStore.load()

    private var sendJob: Job? = null
    private var meterJob: Job? = null
    private var recordingStartJob: Job? = null
    private var summaryJob: Job? = null
    private var mediaPlayer: MediaPlayer? = null

    /**
     * loadState reads userId, so this must stay declared after userId or it would see null.
     */
    private val _state = MutableStateFlow(loadState())
    val state: StateFlow<NotesUiState> = _state.asStateFlow()

    init {
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .remove(KEY_EMAIL)
            .apply()
        // Store setup waits until the AI disclosure is accepted; acceptAiDisclosure starts it
        // otherwise.
        if (!_state.value.isAiDisclosurePresented) prepareUserStore(showStatus = false)
    }

    fun setDraft(value: String) = _state.update { it.copy(draft = value) }
    fun toggleSettings() = _state.update { it.copy(isSettingsOpen = !it.isSettingsOpen) }
    fun dismissError() = _state.update { it.copy(error = null) }
    fun acceptAiDisclosure() {
        prefs.edit().putBoolean(KEY_DISCLOSURE, true).apply()
        _state.update { it.copy(isAiDisclosurePresented = false) }
        prepareUserStore(showStatus = false)
    }

    fun resetUserId() {
        // Cancelling first keeps an in-flight send from finishing against the old store ID.
        cancel()
        userId = UUID.randomUUID().toString().lowercase()
        storeId = ""
        prefs.edit()
            .putString(KEY_USER_ID, userId)
            .remove(KEY_STORE_ID)
            .apply()
        _state.update { it.copy(userId = userId, status = "Preparing a new notes store...") }
        prepareUserStore(showStatus = true)
    }

    fun attach(value: NoteAttachment) {
        _state.update { it.copy(attachment = value, status = "Attached ${value.name}. Add a prompt to send it.") }
    }

    fun clearAttachment() = _state.update { it.copy(attachment = null, status = "Attachment cleared.") }
    fun attachmentError(error: Throwable) = showError(error.message ?: "That attachment could not be read.")

    fun submit() {
        val current = _state.value
        // Ignored while recording or sending, so a blank or duplicate tap never starts a second
        // request.
        if (current.isRecording || current.isSending) return
        val prompt = current.draft.trim()
        if (prompt.isEmpty()) return
        val attachment = current.attachment
        // Draft and attachment are cleared at once; if the send fails, sendTurn puts the
        // attachment back.
        _state.update { it.copy(draft = "", attachment = null) }
        sendTurn(prompt, null, attachment)
    }

    fun startVoiceRecording() {
        // Recording is refused while a typed draft exists, so a voice turn never silently drops
        // unsent text.
        if (_state.value.isSending || _state.value.isRecording || _state.value.draft.trim().isNotEmpty()) return
        runCatching {
            recorder.prepareForRecording()
            BeepPlayer.play(620.0)
            _state.update { it.copy(isRecording = true, status = "Listening...") }
            recordingStartJob = viewModelScope.launch {
                try {
                    // Short pause so the start beep is not captured in the recording.
                    delay(BeepPlayer.START_RECORDING_DELAY_MS)
                    // Covers a release that changed the state without cancelling this job in time.
                    if (!_state.value.isRecording) return@launch
                    recorder.startPreparedRecording()
                    // A null start job tells finishVoiceRecording that capture really began.
                    recordingStartJob = null
                    meterJob = viewModelScope.launch {
                        // Polls the recorder every 80 ms for as long as the state says it is
                        // recording.
                        while (_state.value.isRecording) {
                            delay(80)
                            recorder.sampleAmplitude()
                        }
                    }
                } catch (_: CancellationException) {
                    // Reached when finishVoiceRecording or cancel stops the job during the start
                    // delay.
                    recordingStartJob = null
                } catch (error: Throwable) {
                    recordingStartJob = null
                    recorder.cancel()
                    _state.update { it.copy(isRecording = false) }
                    showError(error.message ?: "Microphone recording could not start.")
                }
            }
        }.onFailure { error ->
            recorder.cancel()
            showError(error.message ?: "Microphone recording could not start.")
        }
    }

    fun finishVoiceRecording() {
        val current = _state.value
        if (!current.isRecording) return
        // Kept so it can be restored when the recording is discarded or cannot be stopped.
        val attachment = current.attachment
        meterJob?.cancel()
        meterJob = null
        _state.update { it.copy(isRecording = false, attachment = null) }
        // Released before the recorder actually started.
        if (recordingStartJob != null) {
            recordingStartJob?.cancel()
            recordingStartJob = null
            recorder.cancel()
            _state.update { it.copy(status = "Recording ignored because it was too short.", attachment = attachment) }
            return
        }
        try {
            val voice = recorder.stop()
            BeepPlayer.play(390.0)
            _state.update {
                it.copy(
                    status = if (attachment == null) "Sending audio to Gemini..."
                    else "Sending audio and ${attachment.name}...",
                )
            }
            sendTurn(null, voice, attachment)
        } catch (error: Throwable) {
            // A stop failure is shown as status text rather than as an error dialog.
            _state.update { it.copy(status = error.message.orEmpty(), attachment = attachment) }
        }
    }

    fun cancel() {
        sendJob?.cancel()
        sendJob = null
        meterJob?.cancel()
        meterJob = null
        recordingStartJob?.cancel()
        recordingStartJob = null
        // The media player is left alone, so a spoken reply keeps playing after Stopped.
        recorder.cancel()
        _state.update { it.copy(isSending = false, isRecording = false, status = "Stopped.") }
    }

    fun toggleTts() {
        val enabled = !_state.value.ttsEnabled
        prefs.edit().putBoolean(KEY_TTS, enabled).apply()
        // Turning voice replies off also stops and releases any reply that is playing.
        if (!enabled) {
            mediaPlayer?.stop()
            mediaPlayer?.release()
            mediaPlayer = null
        }
        _state.update { it.copy(ttsEnabled = enabled, status = if (enabled) "Voice replies on." else "Voice replies off.") }
    }

    fun clearConversationHistory() {
        cancel()
        _state.update { it.copy(messages = emptyList(), attachment = null, status = "Conversation history cleared.") }
        // Persisting right away keeps a reload from bringing the cleared messages back.
        persist()
    }

    fun consumeDownload() = _state.update { it.copy(download = null) }

    private fun sendTurn(prompt: String?, audio: VoiceRecording?, sentAttachment: NoteAttachment?) {
        if (_state.value.isSending) return
        // Captured before the new user message is added, so the request history excludes the
        // current prompt, which is sent on its own.
        val history = _state.value.conversationMessages
        var visibleMessages = _state.value.messages
        // Text turns show the user message right away; voice turns add it only after the reply.
        if (prompt != null) {
            val attachmentTag = sentAttachment?.let { "\n\n[Attached: ${it.name}]" }.orEmpty()
            visibleMessages += NoteMessage(role = MessageRole.USER, content = prompt + attachmentTag)
        }
        _state.update { it.copy(messages = visibleMessages, isSending = true) }
        persist()
        sendJob = viewModelScope.launch {
            try {
                // Covers a send made before prepareUserStore finished or after it failed.
                if (storeId.isBlank()) {
                    val ready = api.configure(userId)
                    storeId = ready.storeId
                    prefs.edit().putString(KEY_STORE_ID, storeId).apply()
                }
                val reply = api.send(
                    prompt = prompt,
                    audio = audio,
                    attachment = sentAttachment,
                    journal = _state.value.journal,
                    messages = history,
                    storeId = storeId,
                    scratchpad = scratchpad,
                )
                // State is read again here because messages may have changed while the request
                // ran.
                val finalMessages = _state.value.messages
                    .let { messages ->
                        // Voice turns only learn their transcript from the reply.
                        if (prompt == null) {
                            val attachmentTag = sentAttachment?.let { "\n\n[Attached: ${it.name}]" }.orEmpty()
                            messages + NoteMessage(
                                role = MessageRole.USER,
                                content = reply.prompt.ifBlank { "Voice note" } + attachmentTag,
                            )
                        } else {
                            messages
                        }
                    }
                    .plus(NoteMessage(role = MessageRole.ASSISTANT, content = reply.response))

                // A null update leaves the current scratchpad in memory and on disk unchanged.
                reply.scratchpadUpdate?.let { updated ->
                    scratchpad = updated
                    scratchpadStore.save(updated)
                }
                _state.update {
                    it.copy(
                        messages = finalMessages,
                        journal = JSONObject(reply.journal.toString()),
                        isSending = false,
                        status = if (reply.archivedPreviousDay) "Previous journal archived." else "",
                    )
                }
                persist()
                // Only the last download of the reply is offered to the user.
                prepareDownload(reply.downloads.lastOrNull())
                if (_state.value.ttsEnabled) speak(reply.response)
                refreshSummary()
            } catch (error: Throwable) {
                // cancel already reset isSending and the status, so nothing more is done for a
                // cancelled turn.
                if (error is CancellationException) return@launch
                _state.update {
                    it.copy(
                        isSending = false,
                        status = "",
                        error = error.message ?: "Request failed.",
                        attachment = it.attachment ?: sentAttachment,
                    )
                }
                persist()
            }
        }
    }

    /**
     * Cancels any summary already running, so only the latest journal is summarized.
     */
    private fun refreshSummary() {
        summaryJob?.cancel()
        // A copy of the journal is sent, so later state changes cannot alter it during the
        // request.
        val snapshot = JSONObject(_state.value.journal.toString())
        _state.update { it.copy(isSummarizing = true) }
        summaryJob = viewModelScope.launch {
            runCatching { api.summary(snapshot) }
                .onSuccess { value ->
                    _state.update { it.copy(summary = value, isSummarizing = false) }
                    // Saved on its own because persist runs before the summary arrives.
                    prefs.edit().putString(KEY_SUMMARY, value).apply()
                }.onFailure { error ->
                    // A request cancelled by a newer one leaves the flag to the newer one.
                    if (error !is CancellationException) _state.update { it.copy(isSummarizing = false) }
                }
        }
    }

    /**
     * Each reply overwrites the same cache file, so only the latest audio is kept on disk.
     */
    private fun speak(text: String) {
        viewModelScope.launch {
            // Holds the new player until the field takes it, so one that cannot be prepared is released.
            var newPlayer: MediaPlayer? = null
            runCatching {
                val data = api.speech(text)
                val file = withContext(Dispatchers.IO) {
                    File(getApplication<Application>().cacheDir, "ai-notes-xinyi.mp3").apply { writeBytes(data) }
                }
                // Releasing first stops an earlier reply that is still playing. The field is cleared
                // at once, so it never holds a released player.
                mediaPlayer?.release()
                mediaPlayer = null
                // newPlayer is set before configuration, so onFailure can release a player that
                // failed to prepare.
                mediaPlayer = MediaPlayer().also { newPlayer = it }.apply {
                    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                    setDataSource(file.absolutePath)
                    prepare()
                    // Speed is set after prepare, so replies play 1.1 times faster than recorded.
                    playbackParams = PlaybackParams().setSpeed(1.1f)
                    setVolume(1f, 1f)
                    setOnCompletionListener { player ->
                        player.release()
                        // The field is cleared only if it still holds this player, so a newer
                        // reply's player is never dropped.
                        if (mediaPlayer === player) mediaPlayer = null
                    }
                    start()
                }
            }.onFailure {
                newPlayer?.release()
                _state.update { state -> state.copy(status = "Voice reply failed.") }
            }
        }
    }

    private suspend fun prepareDownload(download: NoteDownload?) {
        if (download == null) return
        runCatching {
            withContext(Dispatchers.IO) {
                val folder = File(getApplication<Application>().cacheDir, "shared").apply { mkdirs() }
                // Slashes become underscores so the name stays inside the shared folder; a blank
                // name becomes ai-notes.txt.
                val file = File(folder, download.filename.replace('/', '_').ifBlank { "ai-notes.txt" })
                // Data arrives Base64 encoded; bad input makes decode throw, which leads to the
                // error below.
                file.writeBytes(Base64.decode(download.base64Data, Base64.DEFAULT))
                file
            }
        }.onSuccess { file ->
            _state.update { it.copy(status = "${file.name} is ready.", download = SharedDownload(file, download.mimeType)) }
        }.onFailure {
            // The underlying error is replaced by a fixed message.
            showError("The generated file could not be prepared.")
        }
    }

    private fun showError(message: String) = _state.update { it.copy(status = "", error = message) }

    private fun persist() {
        // Only the newest 80 messages are kept; with 81, the first one is dropped from both state
        // and storage so the two agree.
        val stored = _state.value.messages.takeLast(80).also { kept ->
            if (kept.size != _state.value.messages.size) _state.update { it.copy(messages = kept) }
        }
        val messages = JSONArray().apply { stored.forEach { put(it.toJson()) } }
        prefs.edit()
            .putString(KEY_MESSAGES, messages.toString())
            .putString(KEY_JOURNAL, _state.value.journal.toString())
            .putString(KEY_SUMMARY, _state.value.summary)
            .apply()
    }

    private fun loadState(): NotesUiState {
        // Unreadable stored JSON yields an empty list rather than a crash, and system observation
        // messages are never restored.
        val messages = runCatching { JSONArray(prefs.getString(KEY_MESSAGES, "[]")).toMessageList() }
            .getOrDefault(emptyList())
            .filterNot { NotesUiState.isSystemObservation(it.content) }
        // A missing journal becomes an empty string, which JSONObject rejects, so a fresh journal
        // is used.
        val journal = runCatching { JSONObject(prefs.getString(KEY_JOURNAL, null).orEmpty()) }.getOrDefault(NotesUiState.freshJournal())
        val summary = prefs.getString(KEY_SUMMARY, "No journal notes yet.") ?: "No journal notes yet."
        return NotesUiState(
            messages = messages,
            journal = journal,
            summary = summary,
            userId = userId,
            isAiDisclosurePresented = !prefs.getBoolean(KEY_DISCLOSURE, false),
            ttsEnabled = prefs.getBoolean(KEY_TTS, false),
        )
    }

    private fun prepareUserStore(showStatus: Boolean) {
        // The ID is captured so a result arriving after resetUserId can be recognised as stale.
        val expectedUserId = userId
        viewModelScope.launch {
            runCatching { api.configure(expectedUserId) }
                .onSuccess { ready ->
                    // Ignore results for a user ID that has since been reset.
                    if (userId != expectedUserId) return@onSuccess
                    storeId = ready.storeId
                    prefs.edit().putString(KEY_STORE_ID, storeId).apply()
                    if (showStatus) {
                        _state.update {
                            // The status tells apart a newly created store from one the service
                            // already had.
                            it.copy(status = if (ready.created) "New notes store created." else "User ID reset.")
                        }
                    }
                }
                .onFailure { error ->
                    if (userId != expectedUserId) return@onFailure
                    showError(error.message ?: "Could not prepare the notes store.")
                }
        }
    }

    override fun onCleared() {
        // Stopping jobs and the recorder first, then releasing the player, leaves no audio
        // resource held after the ViewModel is gone.
        cancel()
        mediaPlayer?.release()
        super.onCleared()
    }

    companion object {
        /**
         * Key strings are stored data; renaming one makes saved values unreachable.
         */
        private const val KEY_USER_ID = "promptbox.vibe-noting.user-id.v1"
        private const val KEY_STORE_ID = "promptbox.vibe-noting.store-id.v1"
        private const val KEY_EMAIL = "promptbox.ai-notes.email.v1"
        private const val KEY_DISCLOSURE = "promptbox.vibe-noting.ai-disclosure.v1"
        private const val KEY_MESSAGES = "promptbox.ai-notes.messages.v1"
        private const val KEY_JOURNAL = "promptbox.ai-notes.journal.v1"
        private const val KEY_SUMMARY = "promptbox.ai-notes.summary.v1"
        private const val KEY_TTS = "promptbox.ai-notes.tts.v1"

        /**
         * A null or malformed value throws inside runCatching and yields null; a valid one is
         * lowercased, so mixed-case input gives the same ID.
         */
        private fun canonicalId(value: String?): String? =
            runCatching { UUID.fromString(value).toString().lowercase() }.getOrNull()
    }
}
