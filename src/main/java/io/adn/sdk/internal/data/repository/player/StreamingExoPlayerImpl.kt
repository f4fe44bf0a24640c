package io.adn.sdk.internal.data.repository.player

import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.internal.common.logger.Logger
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer

/**
 * Full-featured ExoPlayer implementation for streaming videos.
 *
 * This implementation includes buffering management and additional events
 * for streaming scenarios.
 *
 * @property config Configuration containing initialization parameters and callbacks
 * @property playerFactory Factory for creating the ExoPlayer instance
 * @property progressTracker Tracks playback progress
 * @property bufferingTracker Tracks buffering state and reports it via callback
 */
internal class StreamingExoPlayerImpl(
    private val config: AdVideoPlayerConfig,
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory,
    private val progressTracker: ProgressTracker,
    private val bufferingTracker: PlayerBufferingTracker
) : AdVideoPlayer {
    /**
     * Null until createStreamingPlayer succeeds, and null again after release. isDestroyed, play,
     * pause and setMute all key off this reference.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Holds the last state seen by onPlaybackStateChanged and is null until the first one. It also
     * serves as the previous state given to the buffering tracker.
     */
    private var playerState: Int? = null
    /**
     * This must stay above the init block. Initializers run in source order, and initializePlayer
     * attaches this listener, so it has to exist before init runs.
     */
    private val exoPlayerListener = createPlayerListener()

    init {
        // Runs during construction, so an initialization failure is logged and sent to onError
        // before the caller gets the instance.
        initializePlayer()
    }

    /**
     * Each read calls playerViewFactory again with the current exoPlayer, and nothing is cached
     * here.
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
     * This listener manages multiple states:
     * - Playback state changes (playing, paused, ended)
     * - Error handling
     * - Loading state
     * - First frame rendering
     * - Playback completion
     *
     * @return A configured Player.Listener instance
     */
    private fun createPlayerListener(): Player.Listener =
        object : Player.Listener {
            // One listener per instance means the first-frame and finish callbacks fire at most
            // once for this player, even across loop repeats.
            private var firstFrameEventTriggered = false
            private var playbackEndEventTriggered = false

            override fun onPlayerError(error: PlaybackException) {
                config.onError("VideoError: ${error.errorCodeName} - ${error.message}")
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                handlePlayingStateChanged(isPlaying)
            }

            override fun onIsLoadingChanged(isLoading: Boolean) {
                handleLoadingStateChanged(isLoading)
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
             * Handles changes in the loading state.
             *
             * Uses the player's current playback state.
             *
             * @param isLoading Whether the player is currently loading data
             */
            private fun handleLoadingStateChanged(isLoading: Boolean) {
                // Loading changes carry no playback state, so the player's current playbackState
                // is read and passed along with isLoading.
                exoPlayer?.also { playerSnapshot ->
                    bufferingTracker.refreshBuffering(
                        playerSnapshot,
                        playerSnapshot.playbackState,
                        isLoading = isLoading
                    )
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
                // Captured before the field is overwritten so the tracker receives both sides of
                // the transition, for example from STATE_BUFFERING to STATE_READY.
                val previousState = playerState
                playerState = playbackState
                exoPlayer?.also {
                    // Buffering is refreshed before the ended check, so the tracker sees
                    // STATE_ENDED before the finish callbacks run.
                    bufferingTracker.refreshBuffering(
                        it,
                        playbackState,
                        previousState
                    )
                }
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
                // The single finish report is spent only when a player exists; with no player,
                // nothing is marked.
                val playerSnapshot = exoPlayer ?: return
                playbackEndEventTriggered = true
                progressTracker.trackFinish(playerSnapshot)
                // updatePlayerState may also report Finished when playing stops in STATE_ENDED, so
                // this need not be the only Finished a consumer receives.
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
                        // Paused carries the current position, which is 0 when no player is held.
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
     * Handles initialization errors when creating the player.
     *
     * Logs the error and notifies the error callback.
     *
     * @param error The throwable that caused the error
     * @param config Configuration containing the error callback
     */
    private fun handleInitializationError(
        error: Throwable,
        config: AdVideoPlayerConfig
    ) {
        // Unlike the local player, this failure is also logged before the error callback runs.
        Logger.e("StreamingExoPlayerImpl", "Initialization failed: ${error.message}")
        config.onError("InitializationError: ${error.message}")
    }

    /**
     * Initializes the ExoPlayer instance with the provided configuration.
     *
     * Sets up the player with the configured parameters and attaches the event listener.
     * Any exceptions during initialization are caught and passed to the error callback.
     */
    private fun initializePlayer() {
        runCatching {
            // This uses createStreamingPlayer, not the createPlayer call used for local files.
            val playerSnapshot =
                playerFactory.createStreamingPlayer(
                    config.uri,
                    config.playbackPosition,
                    config.loopPlayback
                )
            playerSnapshot.addListener(exoPlayerListener)
            exoPlayer = playerSnapshot
        }.onFailure { error ->
            handleInitializationError(error, config)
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
        // Exceptions are swallowed. If one is thrown early, exoPlayer stays non-null and the
        // player is not reported as destroyed.
        runCatching {
            pause()
            progressTracker.stopTracking()
            exoPlayer?.removeListener(exoPlayerListener)
            exoPlayer?.release()
            // From here on, isDestroyed is true, and repeated release calls only stop tracking
            // again.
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
            // 1f is full volume, so unmuting does not restore an earlier lower level.
            volume = if (isMute) 0f else 1f
        }
    }
}
