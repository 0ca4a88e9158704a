/*
 * Makes 16-bit AudioTrack writes succeed under Robolectric by replacing the native short-array
 * write.
 */
package cn.welmezo.ainotes

import android.media.AudioTrack
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioTrack

/**
 * Robolectric's speaker, which takes no 16-bit samples: without this the beeps' static data never
 * loads and the track refuses to play, as no device would. Named in robolectric.properties.
 */
@Implements(AudioTrack::class)
class SpeakerShadow : ShadowAudioTrack() {
    /**
     * Reports every requested sample as written but stores none; offset, format and blocking are
     * ignored.
     */
    @Implementation
    protected fun native_write_short(data: ShortArray, offset: Int, size: Int, format: Int, blocking: Boolean): Int = size
}
