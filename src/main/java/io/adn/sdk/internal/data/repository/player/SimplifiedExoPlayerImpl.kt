package io.adn.sdk.internal.data.repository.player

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer

/**
 * Simplified ExoPlayer-based implementation of the [AdVideoPlayer] interface.
 *
 * This implementation is used for local video playback and provides a
 * simplified interface without buffering management.
 *
 * Unlike [StreamingExoPlayerImpl] it doesn't track loading states or buffering progress.
 *
 * @property config Configuration containing initialization parameters and callbacks
 * @property playerFactory Factory for creating the ExoPlayer instance
 * @property progressTracker Tracks basic playback progress
 */
internal class SimplifiedExoPlayerImpl(
    private val config: AdVideoPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    private val progressTracker: ProgressTracker
) : AdVideoPlayer {
    /**
     * Null until initializePlayer succeeds, and null again after release. isDestroyed reads this,
     * so a player whose creation failed reports itself destroyed from the start and ignores play,
     * pause and setMute.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Holds the last state passed to onPlaybackStateChanged and is null until the first one.
     * updatePlayerState reads it to tell a pause from the end of playback.
     */
    private var playerState: Int? = null
    /**
     * This must stay above the init block. Kotlin runs property initializers and init blocks in
     * source order, so moving init higher would run initializePlayer before exoPlayerListener is
     * set.
     */
    private val exoPlayerListener = createPlayerListener()

    init {
        // This runs inside the constructor, so an InitializationError reaches config.onError
        // before the caller holds the instance.
        initializePlayer()
    }

    /**
     * This is a getter, not a cached value. Each read asks playerViewFactory again with the
     * current exoPlayer, which is null after release.
     */
    override val playerView: View get() = buildPlayerView()
    override val playbackPosition get() = exoPlayer?.currentPosition ?: 0L
    override val isDestroyed get() = exoPlayer == null

    /**
     * Builds the player view component used to display video content.
     *
     * @return A configured [StyledPlayerView] instance
     */
    private fun buildPlayerView(): StyledPlayerView {
        return playerViewFactory.create(exoPlayer, config.scaleMode, config.useTextureSurface)
    }

    /**
     * Creates an ExoPlayer listener that handles player events.
     *
     * Unlike the streaming implementation this version doesn't include buffering-related
     * listeners.
     *
     * @return A configured Player.Listener instance
     */
    private fun createPlayerListener(): Player.Listener =
        object : Player.Listener {
            // Both flags live in the one listener made per instance. The first-frame and finish
            // events therefore fire at most once per player, even when a looped video repeats.
            private var firstFrameEventTriggered = false
            private var playbackEndEventTriggered = false

            override fun onPlayerError(error: PlaybackException) {
                config.onError("VideoError: ${error.errorCodeName} - ${error.message}")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying)
            }

            override fun onRenderedFirstFrame() {
                handleFirstFrameRendered()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                handlePlaybackStateChanged(playbackState)
            }

            override fun onMediaItemTransition(
                mediaItem: MediaItem?,
                reason: Int
            ) {
                super.onMediaItemTransition(mediaItem, reason)
                // A repeat transition means the looped video reached its end.
                if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT) {
                    handlePlaybackEnded()
                }
            }

            /**
             * Handles the first frame rendering event.
             *
             * Notifies the callback only once.
             */
            private fun handleFirstFrameRendered() {
                if (!firstFrameEventTriggered) {
                    firstFrameEventTriggered = true
                    config.onFirstFrameRendered()
                }
            }

            /**
             * Processes player state changes and updates internal state accordingly.
             *
             * @param playbackState Current playback state constant from [Player]
             */
            private fun handlePlaybackStateChanged(playbackState: Int) {
                // Stored before the ended check, so a later onIsPlayingChanged(false) sees
                // STATE_ENDED and reports Finished instead of Paused.
                playerState = playbackState
                if (playbackState == Player.STATE_ENDED) {
                    handlePlaybackEnded()
                }
            }

            /**
             * Handles playback completion events.
             *
             * Notifies the progress tracker and player state callback that playback has ended.
             * Only triggers once per video to avoid duplicate events.
             */
            private fun handlePlaybackEnded() {
                if (playbackEndEventTriggered) return
                // The flag is set only once a player is present, so an end event that arrives with
                // no player does not use up the single finish report.
                val playerSnapshot = exoPlayer ?: return
                playbackEndEventTriggered = true
                progressTracker.trackFinish(playerSnapshot)
                // updatePlayerState can also emit Finished when playing stops in STATE_ENDED, so
                // consumers may receive Finished more than once per playback.
                config.onPlayerStateChanged(VideoState.Finished)
            }

            /**
             * Handles player playing state transitions.
             *
             * @param isPlaying Whether the player is currently playing
             */
            private fun handlePlayingStateChanged(isPlaying: Boolean) {
                (exoPlayer ?: return).also {
                    updatePlayerState(isPlaying)
                    toggleProgressTracking(isPlaying, it)
                }
            }

            /**
             * Updates the player state based on playback status.
             *
             * @param isPlaying Whether the player is currently playing
             */
            private fun updatePlayerState(isPlaying: Boolean) {
                val state =
                    when {
                        isPlaying -> VideoState.Playing
                        playerState != Player.STATE_ENDED -> VideoState.Paused(playbackPosition)
                        else -> VideoState.Finished
                    }
                config.onPlayerStateChanged(state)
            }

            /**
             * Controls progress tracking based on playback state.
             *
             * @param isPlaying Whether the player is currently playing
             * @param playerSnapshot The current ExoPlayer instance
             */
            private fun toggleProgressTracking(
                isPlaying: Boolean,
                playerSnapshot: ExoPlayer
            ) {
                if (isPlaying) {
                    progressTracker.startTracking(playerSnapshot)
                } else {
                    progressTracker.stopTracking()
                }
            }
        }

    /**
     * Initializes the ExoPlayer instance with the provided configuration.
     *
     * Sets up the player with the configured parameters and attaches the event listener.
     * Any exceptions during initialization are caught and passed to the error callback.
     */
    private fun initializePlayer() {
        // On failure exoPlayer stays null, which turns every later call into a no-op.
        runCatching {
            val playerSnapshot =
                playerFactory.createPlayer(
                    config.uri,
                    config.playbackPosition,
                    config.loopPlayback
                )
            playerSnapshot.addListener(exoPlayerListener)
            exoPlayer = playerSnapshot
        }.onFailure { error ->
            config.onError("InitializationError: ${error.message}")
        }
    }

    /**
     * Pauses playback.
     *
     * Sets playWhenReady to false and explicitly pauses if the player is playing.
     */
    override fun pause() {
        exoPlayer?.let { player ->
            player.playWhenReady = false
            if (player.isPlaying) {
                player.pause()
            }
        }
    }

    /**
     * Starts or resumes video playback.
     *
     * Sets playWhenReady to true to begin or continue playback.
     */
    override fun play() {
        exoPlayer?.apply {
            playWhenReady = true
        }
    }

    /**
     * Releases all resources associated with the player.
     *
     * Stops tracking, removes listeners, releases the ExoPlayer instance, and sets
     * the reference to null.
     */
    override fun release() {
        // Any exception here is swallowed. If one is thrown before the last step, exoPlayer stays
        // set and isDestroyed stays false.
        runCatching {
            pause()
            progressTracker.stopTracking()
            exoPlayer?.removeListener(exoPlayerListener)
            exoPlayer?.release()
            // After this, isDestroyed is true and a second release only repeats stopTracking.
            exoPlayer = null
        }
    }

    /**
     * Controls the volume state of the player.
     *
     * @param isMute True to mute the player, false to restore full volume
     */
    override fun setMute(isMute: Boolean) {
        exoPlayer?.apply {
            // Unmuting sets 1f, which is full volume, not whatever level was in effect before
            // muting.
            volume = if (isMute) 0f else 1f
        }
    }
}
