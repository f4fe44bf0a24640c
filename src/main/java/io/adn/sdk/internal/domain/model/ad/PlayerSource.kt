/*
 * Tells a video file on the device apart from one streamed by URL.
 */
package io.adn.sdk.internal.domain.model.ad

/** Where an ad video comes from. */
sealed class PlayerSource {
    data class Local(val filePath: String) : PlayerSource()

    data class Streaming(val url: String) : PlayerSource()
}
