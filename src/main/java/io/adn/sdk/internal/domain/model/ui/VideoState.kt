/*
 * The playback states reported to an ad screen; a pause carries its position.
 */
package io.adn.sdk.internal.domain.model.ui

sealed class VideoState {
    data object Playing : VideoState()

    data class Paused(val position: Long) : VideoState()

    data object Finished : VideoState()
}
