/*
 * Wraps a player in a StyledPlayerView, taking the surface kind and the resize mode from the
 * arguments.
 */
package io.adn.sdk.internal.data.repository.player

import android.content.Context
import android.view.LayoutInflater
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.R
import io.adn.sdk.publisher.AdnMediaScaleMode

/** Makes the view that shows a player: on a TextureView when asked, else on a SurfaceView. */
internal class PlayerViewFactory(private val context: Context) {
    fun create(player: Player?, scaleMode: AdnMediaScaleMode, useTextureSurface: Boolean): StyledPlayerView {
        // StyledPlayerView takes its surface type only from a layout attribute.
        val view =
            if (useTextureSurface) {
                // Inflating with a null parent leaves the view without layout params, so whoever
                // adds it to a screen must supply them.
                LayoutInflater.from(context).inflate(R.layout.ad_texture_player_view, null) as StyledPlayerView
            } else {
                StyledPlayerView(context)
            }
        // A null player leaves the view empty until one is set on it.
        view.player = player
        view.resizeMode = scaleMode.resizeMode
        return view
    }
}
