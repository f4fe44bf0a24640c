/*
 * Builds ExoPlayers that are already prepared. A file path goes in through a file URI and a URL
 * goes in as it is; both are wrapped in a MediaItem and share one setup path.
 */
package io.adn.sdk.internal.data.repository.player

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import java.io.File

/** Makes prepared ExoPlayers: from a local file, or from a URL to stream. */
internal class PlayerFactory(private val context: Context) {
    fun createPlayer(filePath: String, playbackPosition: Long, loopPlayback: Boolean): ExoPlayer =
        create(MediaItem.fromUri(Uri.fromFile(File(filePath))), playbackPosition, loopPlayback)

    fun createStreamingPlayer(url: String, playbackPosition: Long, loopPlayback: Boolean): ExoPlayer =
        create(MediaItem.fromUri(url), playbackPosition, loopPlayback)

    private fun create(mediaItem: MediaItem, playbackPosition: Long, loopPlayback: Boolean): ExoPlayer =
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(mediaItem)
            // The seek comes before prepare, so loading starts at the saved position rather than
            // at zero.
            seekTo(playbackPosition)
            // Looping repeats the single item without end; otherwise the player ends after one
            // pass.
            repeatMode = if (loopPlayback) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            // prepare starts loading but not playback, so the caller still has to start the
            // player.
            prepare()
        }
}
