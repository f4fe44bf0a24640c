package io.adn.sdk.internal.domain.model.ui

sealed class VideoState {
    object Playing : VideoState()

    data class Paused(val position: Long) : VideoState()

    object Finished : VideoState()
}
