/*
 * Drives the real player factory on Robolectric with a bundled video and records every callback in
 * lists. Each case then checks those lists: local and looping playback, streaming with buffering,
 * the controls, the view setup, and a missing file. JUnit builds a new instance per test, so the
 * lists start empty, and registerDecoder runs before each test.
 */
package io.adn.sdk.internal.data.repository.player

import android.app.Activity
import android.view.SurfaceView
import android.view.TextureView
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.internal.domain.model.ad.PlaybackProgress
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.internal.domain.repository.AdVideoPlayer
import io.adn.sdk.publisher.AdnMediaScaleMode
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdVideoPlayerTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val factory = AdVideoPlayerFactoryImpl(PlayerFactory(activity), PlayerViewFactory(activity))
    /**
     * The video comes from test resources, and the assertions below take it to be 1000 ms long.
     */
    private val video = File(javaClass.getResource("/ad.mp4")!!.toURI())
    private var firstFrames = 0
    private val states = mutableListOf<VideoState>()
    private val buffering = mutableListOf<Double>()
    private val progress = mutableListOf<PlaybackProgress>()
    private val errors = mutableListOf<String>()

    @Before
    fun registerDecoder() = AdVideoDevice.registerDecoder()

    /**
     * Every player starts at 0 and feeds the shared lists, so a test that builds two players mixes
     * their reports.
     */
    private fun player(
        source: PlayerSource = PlayerSource.Local(video.path),
        loop: Boolean = false,
        scaleMode: AdnMediaScaleMode = AdnMediaScaleMode.FIT,
        useTextureSurface: Boolean = true
    ): AdVideoPlayer =
        factory.createVideoPlayer(
            source, 0, loop, scaleMode, useTextureSurface, { firstFrames++ }, { states += it }, { buffering += it },
            { progress += it }, { errors += it }
        )

    private fun playToTheEnd(player: AdVideoPlayer) {
        // Showing the view first gives the TextureView a surface to render to before playback
        // starts.
        AdVideoDevice.show(player.playerView as StyledPlayerView)
        player.play()
        // Stops at the end or at the first error, after at most 10 s of looper time.
        AdVideoDevice.runUntil(10_000) { VideoState.Finished in states || errors.isNotEmpty() }
    }

    @Test
    fun localVideoPlaysToTheEnd() {
        playToTheEnd(player())
        assertEquals(emptyList<String>(), errors)
        assertEquals(VideoState.Playing, states.first())
        assertEquals(VideoState.Finished, states.last())
        // A whole playback gives a single first-frame report, and progress ends at the full
        // length, 1000 of 1000.
        assertEquals(1, firstFrames)
        assertTrue(progress.size > 1)
        assertEquals(PlaybackProgress(1000, 1000), progress.last())
        // A local file is expected to report no buffering at all.
        assertEquals(emptyList<Double>(), buffering)
    }

    @Test
    fun loopingVideoReportsItsEndOnce() {
        val player = player(loop = true)
        playToTheEnd(player)
        // Counted at the end; 2.5 s more at 250 ms polling should give well over 4 further
        // reports, while the states stay Playing then Finished.
        val reportsAtTheEnd = progress.size
        // Two more loops: it keeps playing and reporting progress, but its end is reported once.
        AdVideoDevice.runUntil(2_500)
        assertEquals(listOf(VideoState.Playing, VideoState.Finished), states)
        assertTrue(progress.size > reportsAtTheEnd + 4)
    }

    @Test
    fun streamedVideoReportsBuffering() {
        val server = AdVideoDevice.serve(video)
        try {
            playToTheEnd(player(PlayerSource.Streaming(AdVideoDevice.url(server))))
        } finally {
            server.stop(0)
        }
        assertEquals(emptyList<String>(), errors)
        assertEquals(VideoState.Finished, states.last())
        assertTrue(buffering.isNotEmpty())
        // The last value is exactly 1.0, because an ended player reports full buffering.
        assertEquals(1.0, buffering.last(), 0.0)
    }

    @Test
    fun controlsThePlayer() {
        val player = player()
        player.play()
        // The view is not shown here, and the position is still expected to advance.
        AdVideoDevice.runUntil(10_000) { player.playbackPosition > 300 }
        player.pause()
        val position = player.playbackPosition
        // The Paused state carries the same position that the player reports right after pausing.
        assertEquals(VideoState.Paused(position), states.last())
        assertTrue(position > 300)

        val exoPlayer = (player.playerView as StyledPlayerView).player!!
        player.setMute(true)
        // Muting is expected as volume 0 and unmuting as volume 1 on the ExoPlayer behind the
        // view.
        assertEquals(0f, exoPlayer.volume)
        player.setMute(false)
        assertEquals(1f, exoPlayer.volume)

        assertFalse(player.isDestroyed)
        player.release()
        assertTrue(player.isDestroyed)
    }

    @Test
    fun showsThePlayerInAScaledView() {
        val player = player(scaleMode = AdnMediaScaleMode.ZOOM)
        val view = player.playerView as StyledPlayerView
        // Reading playerView twice gives a view holding the same player.
        assertSame(view.player!!, (player.playerView as StyledPlayerView).player)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.resizeMode)
        assertTrue(view.videoSurfaceView is TextureView)
        // With useTextureSurface false, a SurfaceView and FILL's resize mode are expected.
        val surfaceView = player(scaleMode = AdnMediaScaleMode.FILL, useTextureSurface = false).playerView as StyledPlayerView
        assertTrue(surfaceView.videoSurfaceView is SurfaceView)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, surfaceView.resizeMode)
    }

    @Test
    fun missingFileGivesVideoError() {
        player(PlayerSource.Local(File(video.parentFile, "missing.mp4").path)).play()
        AdVideoDevice.runUntil(10_000) { errors.isNotEmpty() }
        // Expects exactly one error, starting with the VideoError prefix; its text also serves as
        // the message on failure.
        assertTrue(errors.single(), errors.single().startsWith("VideoError: "))
    }
}
