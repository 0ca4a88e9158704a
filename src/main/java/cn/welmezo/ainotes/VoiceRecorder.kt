/*
 * Wraps one MediaRecorder that writes AAC in an MPEG-4 container to a single cache file. Calls go
 * prepareForRecording, then startPreparedRecording, then stop or cancel. cancel always deletes the
 * file, and a successful stop deletes it after reading it, so each recording starts from nothing.
 */
package cn.welmezo.ainotes

import android.content.Context
import android.media.MediaRecorder
import java.io.File

/**
 * Records the microphone into the app's cache and reads the audio back on stop.
 */
class VoiceRecorder(private val context: Context) {
    private val file = File(context.cacheDir, "voice-note.m4a")
    private var recorder: MediaRecorder? = null

    fun prepareForRecording() {
        // Releasing any earlier recorder first means a repeated prepare does not leave one behind.
        cancel()
        recorder = MediaRecorder(context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            prepare()
        }
    }

    fun startPreparedRecording() = (recorder ?: throw NoteException("The microphone is not ready.")).start()

    fun sampleAmplitude(): Int = recorder?.maxAmplitude ?: 0

    fun stop(): VoiceRecording {
        val active = recorder ?: throw NoteException("Nothing is being recorded.")
        // Cleared before stopping, so a stop that throws still leaves no recorder held.
        recorder = null
        try {
            active.stop()
        } catch (_: RuntimeException) {
            throw NoteException("The recording was too short.")
        } finally {
            active.release()
        }
        val data = file.takeIf { it.exists() }?.readBytes()?.also { file.delete() }
        if (data == null || data.isEmpty()) throw NoteException("No audio was recorded.")
        return VoiceRecording("audio/mp4", data)
    }

    fun cancel() {
        recorder?.let { active -> runCatching { active.stop() }; active.release() }
        recorder = null
        file.delete()
    }
}
