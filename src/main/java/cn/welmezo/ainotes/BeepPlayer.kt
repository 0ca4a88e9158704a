/*
 * Builds a short sine beep in memory and plays it once through a static-mode AudioTrack. play
 * makes 16-bit mono PCM at 44.1 kHz and fades it in and out. It writes the whole buffer before
 * starting playback, and a marker callback releases the track after the last frame plays. Each
 * call builds its own track, so calls share no state.
 */
package cn.welmezo.ainotes

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.PI
import kotlin.math.sin

object BeepPlayer {
    fun play(frequency: Double, volume: Float = 0.65f) {
        val sampleRate = 44_100
        val durationSeconds = 0.08
        // At 44,100 Hz for 0.08 s this gives 3,528 samples, so the static buffer below is 7,056
        // bytes.
        val samples = (sampleRate * durationSeconds).toInt()
        val pcm = ShortArray(samples)

        for (i in 0 until samples) {
            val progress = i.toDouble() / samples
            // The gain rises linearly over the first eighteenth of the beep (about 196 samples),
            // holds at 1, then falls over the last fourteenth (about 252 samples), so the tone
            // starts and ends near zero.
            val envelope = minOf(1.0, progress * 18.0) * minOf(1.0, (1.0 - progress) * 14.0)
            val value = sin(2.0 * PI * frequency * i / sampleRate) * envelope * volume
            pcm[i] = (value * Short.MAX_VALUE).toInt().toShort()
        }

        val track = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(sampleRate)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .build(),
            )
            .setBufferSizeInBytes(pcm.size * Short.SIZE_BYTES)
            .setTransferMode(AudioTrack.MODE_STATIC)
            .build()

        track.setVolume(1.0f)
        track.write(pcm, 0, pcm.size)
        // The marker at the final frame fires onMarkerReached, which releases the track.
        track.setNotificationMarkerPosition(pcm.size)
        track.setPlaybackPositionUpdateListener(
            object : AudioTrack.OnPlaybackPositionUpdateListener {
                override fun onMarkerReached(playedTrack: AudioTrack) {
                    playedTrack.release()
                }

                override fun onPeriodicNotification(playedTrack: AudioTrack) = Unit
            },
        )
        track.play()
    }

    const val START_RECORDING_DELAY_MS = 140L
}
