/*
 * Lets an ad screen show, play, pause, mute and release a video without knowing its player.
 */
package io.adn.sdk.internal.domain.repository

import android.view.View

/** A video player that an ad screen drives and shows. */
interface AdVideoPlayer {
    val playerView: View
    val playbackPosition: Long
    val isDestroyed: Boolean

    fun play()

    fun pause()

    fun release()

    fun setMute(isMute: Boolean)
}
