/*
 * While a player plays, polls it every 250 ms on the main looper and sends position and duration
 * to an optional callback. stopTracking ends the loop, and trackFinish sends one full-length
 * report.
 */
package io.adn.sdk.internal.data.repository.player

import android.os.Handler
import android.os.Looper
import com.google.android.exoplayer2.Player
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress

/** Reports the playback progress on the main looper while a player plays, and its end. */
internal class ProgressTracker(private val onProgressChanged: ((PlaybackProgress) -> Unit)?) {
    private val handler = Handler(Looper.getMainLooper())
    private var tracked: Runnable? = null

    fun startTracking(player: Player) {
        // Cancelling the earlier runnable first keeps at most one poll loop per tracker, even when
        // tracking starts twice.
        stopTracking()
        tracked =
            object : Runnable {
                override fun run() {
                    // Once playback stops, the loop ends without rescheduling, so tracking needs a
                    // new startTracking after a pause.
                    if (!player.isPlaying) return
                    report(player.currentPosition, player.duration)
                    handler.postDelayed(this, INTERVAL_MS)
                }
            }.also { handler.post(it) }
    }

    fun stopTracking() {
        tracked?.let { handler.removeCallbacks(it) }
        tracked = null
    }

    /** A looping player goes on playing past its end, so tracking goes on too. */
    fun trackFinish(player: Player) {
        report(player.duration, player.duration)
    }

    private fun report(position: Long, duration: Long) {
        // Positions past the end are clamped, so 1030 of 1000 reports 1000, and a duration of zero
        // or less reports nothing.
        if (duration > 0) onProgressChanged?.invoke(PlaybackProgress(position.coerceAtMost(duration), duration))
    }

    private companion object {
        const val INTERVAL_MS = 250L
    }
}
