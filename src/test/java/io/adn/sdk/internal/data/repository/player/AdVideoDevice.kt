/*
 * Supplies what a player needs from the device and the network under Robolectric. registerDecoder
 * must run before a player decodes, show hands a TextureView its surface, and serve and url give a
 * stream on localhost. runUntil advances the paused main looper while ExoPlayer's own threads
 * load.
 */
package io.adn.sdk.internal.data.repository.player

import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Looper
import android.view.TextureView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/** What the device and the network give a player under Robolectric: a decoder, a screen, a server. */
object AdVideoDevice {
    /** Robolectric has no video decoder: register one that passes the samples through. */
    fun registerDecoder() {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 32, 32)
        // The codec advertises AVC in a flexible YUV format, so ExoPlayer can choose it for H.264
        // tracks.
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            .setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)).build()
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName("robolectric.avc.decoder").setCapabilities(capabilities).build()
        )
        // Input and output buffers are 64 KiB each, and the codec copies input bytes to output
        // unchanged, so frames pass through without real decoding.
        ShadowMediaCodec.addDecoder("robolectric.avc.decoder", ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024) { input, output -> output.put(input) })
    }

    /** Hands the view's TextureView a surface, as a screen would once it is shown. */
    fun show(view: StyledPlayerView) {
        val texture = view.videoSurfaceView as TextureView
        // A SurfaceTexture on texture name 0 at 32 by 32 lets the view's listener hand a surface
        // to the player.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 32, 32)
    }

    /** Serves the file on 127.0.0.1 and returns the server; its URL is [url]. */
    fun serve(file: File): HttpServer =
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                exchange.responseHeaders.add("Content-Type", "video/mp4")
                // Every path and every request gets the whole file with status 200 and its exact
                // length.
                exchange.sendResponseHeaders(200, file.length())
                exchange.responseBody.use { it.write(file.readBytes()) }
            }
            start()
        }

    /**
     * The server ignores the path, so only the port matters.
     */
    fun url(server: HttpServer) = "http://127.0.0.1:${server.address.port}/ad.mp4"

    /** Runs the main looper in short steps, while the loader threads work, until [done] or [maxMs]. */
    fun runUntil(maxMs: Long, done: () -> Boolean = { false }) {
        var elapsed = 0L
        while (!done() && elapsed < maxMs) {
            // Each step advances the looper clock by 10 ms and sleeps 1 ms of real time so loader
            // threads can post results; maxMs counts looper time, so 10000 allows at most 1000
            // steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(1)
            elapsed += 10
        }
    }
}
