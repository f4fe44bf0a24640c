/*
 * Turns a player's buffered position into a fraction of its duration and passes each new value to
 * the callback, once per change.
 */
package io.adn.sdk.internal.data.repository.player

import com.google.android.exoplayer2.Player

/**
 * Reports how much of a streamed video is buffered, as a fraction of its duration, each time it
 * changes. Called on playback state changes with the previous state, and on loading changes.
 */
internal class PlayerBufferingTracker(private val onBufferingUpdate: (Double) -> Unit) {
    private var lastReported: Double? = null

    fun refreshBuffering(
        player: Player,
        playbackState: Int,
        previousState: Int? = null,
        isLoading: Boolean = player.isLoading
    ) {
        // Nothing new is buffered while the state stays and no data loads.
        if (!isLoading && playbackState == previousState) return
        val duration = player.duration
        // An unknown duration is C.TIME_UNSET, which is negative, so nothing is reported until the
        // length is known.
        if (duration <= 0) return
        // For example, 3000 ms buffered of 12000 gives 0.25, and an ended player reports 1.0
        // whatever its buffered position.
        val buffered =
            if (playbackState == Player.STATE_ENDED) 1.0
            else (player.bufferedPosition.toDouble() / duration).coerceIn(0.0, 1.0)
        // A value equal to the last one reported is dropped, so repeats never reach the callback.
        if (buffered != lastReported) {
            lastReported = buffered
            onBufferingUpdate(buffered)
        }
    }
}
