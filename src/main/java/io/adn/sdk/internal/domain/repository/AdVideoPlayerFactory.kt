/*
 * Declares how an ad screen gets a player. The screen passes the source, start position, looping,
 * scale and surface choice, plus callbacks for the first frame, state, buffering, progress and
 * errors. Progress is the one callback that may be null.
 */
package io.adn.sdk.internal.domain.repository

import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.publisher.AdnMediaScaleMode

interface AdVideoPlayerFactory {
    fun createVideoPlayer(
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
    ): AdVideoPlayer
}
