package io.adn.sdk.internal.domain.model.ad

/** Playback position and video duration, in milliseconds. */
data class PlaybackProgress(val position: Long, val duration: Long)
