package io.adn.sdk.internal.data.repository.player

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.internal.domain.repository.AdVideoPlayerFactory
import io.adn.sdk.publisher.AdnMediaScaleMode

/**
 * Implementation of [AdVideoPlayerFactory] that creates video player instances.
 *
 * This factory coordinates between different types of Video Player implementations,
 * specifically [SimplifiedExoPlayerImpl] for local videos and [StreamingExoPlayerImpl] for streaming videos.
 */
internal class AdVideoPlayerFactoryImpl(
    private val playerFactory: PlayerFactory,
    private val playerViewFactory: PlayerViewFactory
) : AdVideoPlayerFactory {
    /**
     * Creates a full-featured ExoPlayer implementation for streaming videos.
     *
     * This implementation includes additional functionality like loading state detection
     * and buffering progress tracking.
     *
     * @return A StreamingExoPlayerImpl instance configured for streaming video playback
     */
    private fun createStreamingVideoPlayer(
        videoUrl: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit
    ): AdVideoPlayer {
        // Only streaming sources get a PlayerBufferingTracker, so onBufferingUpdate can reach the
        // caller only through this path.
        return StreamingExoPlayerImpl(
            config =
                AdVideoPlayerConfig(
                    uri = videoUrl,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onError = onError
                ),
            playerFactory = playerFactory,
            playerViewFactory = playerViewFactory,
            progressTracker = ProgressTracker(onProgressChanged),
            bufferingTracker = PlayerBufferingTracker(onBufferingUpdate)
        )
    }

    /**
     * Creates a simplified ExoPlayer implementation for local videos.
     *
     * A simpler implementation for local/non-streaming content where
     * buffering tracking isn't needed.
     *
     * @return A SimplifiedExoPlayerImpl instance configured for local video playback
     */
    private fun createVideoPlayer(
        filePath: String,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit
    ): AdVideoPlayer {
        // No buffering tracker is built here, so the local player never calls onBufferingUpdate.
        // ProgressTracker is handed onProgressChanged as given, which may be null.
        return SimplifiedExoPlayerImpl(
            config =
                AdVideoPlayerConfig(
                    uri = filePath,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onError = onError
                ),
            playerFactory = playerFactory,
            playerViewFactory = playerViewFactory,
            progressTracker = ProgressTracker(onProgressChanged)
        )
    }

    /**
     * Creates an appropriate AdVideoPlayer implementation based on the source type.
     *
     * This factory method determines whether to create a streaming player
     * (for URLs) or a simplified player (for local files) based on the source type.
     *
     * @param source Unified video source (local file path or streaming URL)
     * @param playbackPosition Starting position in milliseconds
     * @param loopPlayback Whether the video should loop
     * @param scaleMode Defines how the video should be scaled in the player view
     * @param onFirstFrameRendered Callback when first frame is displayed
     * @param onPlayerStateChanged Callback for play/pause state changes
     * @param onBufferingUpdate Callback reporting buffer progress
     * @param onProgressChanged Callback for general progress updates
     * @param onError Callback for error reporting
     * @return An implementation of AdVideoPlayer based on the source type
     */
    override fun createVideoPlayer(
        source: PlayerSource,
        playbackPosition: Long,
        loopPlayback: Boolean,
        scaleMode: AdnMediaScaleMode,
        useTextureSurface: Boolean,
        onFirstFrameRendered: () -> Unit,
        onPlayerStateChanged: (VideoState) -> Unit,
        onBufferingUpdate: (Double) -> Unit,
        onProgressChanged: ((PlaybackProgress) -> Unit)?,
        onError: (String) -> Unit
    ): AdVideoPlayer {
        // This when is an expression with no else branch, so it compiles only while Local and
        // Streaming cover every PlayerSource. A new source type needs its own branch here.
        return when (source) {
            is PlayerSource.Local -> {
                // onBufferingUpdate is dropped here. A caller that passes a Local source never
                // sees buffering updates, even though the parameter is required.
                createVideoPlayer(
                    filePath = source.filePath,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onProgressChanged = onProgressChanged,
                    onError = onError
                )
            }
            is PlayerSource.Streaming -> {
                // Every callback is forwarded, including onBufferingUpdate. The URL goes into the
                // same config uri field that local players use for a file path.
                createStreamingVideoPlayer(
                    videoUrl = source.url,
                    playbackPosition = playbackPosition,
                    loopPlayback = loopPlayback,
                    scaleMode = scaleMode,
                    useTextureSurface = useTextureSurface,
                    onFirstFrameRendered = onFirstFrameRendered,
                    onPlayerStateChanged = onPlayerStateChanged,
                    onBufferingUpdate = onBufferingUpdate,
                    onProgressChanged = onProgressChanged,
                    onError = onError
                )
            }
        }
    }
}
