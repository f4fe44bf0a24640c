/*
 * Maps each scale choice to the ExoPlayer resize mode that the player view applies.
 */
package io.adn.sdk.publisher

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout

/** How the video fills its view, as the publisher chose it. */
enum class AdnMediaScaleMode(val resizeMode: Int) {
    FIT(AspectRatioFrameLayout.RESIZE_MODE_FIT),
    FILL(AspectRatioFrameLayout.RESIZE_MODE_FILL),
    ZOOM(AspectRatioFrameLayout.RESIZE_MODE_ZOOM)
}
