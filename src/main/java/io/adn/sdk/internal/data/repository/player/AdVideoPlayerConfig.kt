package io.adn.sdk.internal.data.repository.player

import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.publisher.AdnMediaScaleMode

/** What a player is made from: its source, how it shows, and the callbacks it reports to. */
internal data class AdVideoPlayerConfig(
    val uri: String,
    val playbackPosition: Long,
    val loopPlayback: Boolean,
    val scaleMode: AdnMediaScaleMode,
    val useTextureSurface: Boolean,
    val onFirstFrameRendered: () -> Unit,
    val onPlayerStateChanged: (VideoState) -> Unit,
    val onError: (String) -> Unit
)
