/*
 * Runs the whole program by hand on a Robolectric device and prints each call with what came back.
 * It first acts as Unity, setting the current activity and driving Haptics and the age gate. It
 * then acts as the ad screens, playing a local file, the same file served over HTTP, and a file
 * that does not exist. Inputs come from system properties with defaults, for example -Dms=300 or
 * -Dloop=true.
 */
package example

import android.app.Activity
import android.os.Looper
import android.os.Vibrator
import com.calvolia.haptics.Haptics
import com.calvolia.haptics.playedSegments
import com.calvolia.useragerange.UserAgeRangeManager
import com.calvolia.useragerange.UserAgeRangeProxy
import com.coredian.UnityApi
import com.google.android.exoplayer2.ui.StyledPlayerView
import io.adn.sdk.internal.data.repository.player.AdVideoDevice
import io.adn.sdk.internal.data.repository.player.AdVideoPlayerFactoryImpl
import io.adn.sdk.internal.data.repository.player.PlayerFactory
import io.adn.sdk.internal.data.repository.player.PlayerViewFactory
import io.adn.sdk.internal.domain.model.ad.PlayerSource
import io.adn.sdk.internal.domain.model.ui.VideoState
import io.adn.sdk.publisher.AdnMediaScaleMode
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start: plays Unity's and the ad screens' part on a Robolectric device and prints what comes back. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * A property that is not set falls back to the default; a value that does not parse, such as
     * ms=abc, throws from toLong or toInt.
     */
    private fun input(name: String, default: String) = System.getProperty(name) ?: default

    @Test
    fun run() {
        unityPart()
        adScreensPart()
    }

    private fun unityPart() {
        // The age gate needs a current activity, and without one getAgeSignal throws, so this must
        // come first.
        UnityApi.setCurrentActivity(activity)
        val haptics = Haptics(activity)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        // Segments are read right after each call, so each line shows what that call played.
        fun played(call: String) = println("$call -> vibrator played ${playedSegments()}, vibrating=${vibrator.isVibrating}")
        println("hasVibrator() -> ${haptics.hasVibrator()}, hasAmplitudeControl() -> ${haptics.hasAmplitudeControl()}")
        val ms = input("ms", "200").toLong()
        val amplitude = input("amplitude", "128").toInt()
        haptics.vibrate(ms, amplitude)
        played("vibrate($ms, $amplitude)")
        val pattern = input("pattern", """{"timings":[100,50,100],"amplitudes":[255,0,128]}""")
        haptics.vibrate(pattern)
        played("vibrate($pattern)")
        val effect = input("effect", "DOUBLE_CLICK")
        haptics.vibratePredefined(effect)
        played("vibratePredefined($effect)")
        haptics.cancel()
        println("cancel() -> vibrating=${vibrator.isVibrating}")

        val ageGate = input("ageGate", "13").toInt()
        val proxy =
            object : UserAgeRangeProxy {
                override fun UserAgeRangeCallback(status: String, reason: String) =
                    println("UserAgeRangeCallback(\"$status\", \"$reason\")")
            }
        println("getAgeSignal($ageGate):")
        UserAgeRangeManager.getAgeSignal(ageGate, proxy)
        // The answer comes through the main looper, so idling it prints the callback before the
        // next heading.
        shadowOf(Looper.getMainLooper()).idle()
        println("getFakeAgeSignal($ageGate):")
        UserAgeRangeManager.getFakeAgeSignal(ageGate, proxy)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun adScreensPart() {
        // The decoder has to be registered before any player decodes, because Robolectric offers
        // no video decoder of its own.
        AdVideoDevice.registerDecoder()
        val factory = AdVideoPlayerFactoryImpl(PlayerFactory(activity), PlayerViewFactory(activity))
        val video = File(input("video", "src/test/resources/ad.mp4")).absoluteFile
        val loop = input("loop", "false").toBoolean()
        play(factory, "local", PlayerSource.Local(video.path), loop)
        // The server listens on a free local port, and stop(0) shuts it down without waiting once
        // the stream has played.
        val server = AdVideoDevice.serve(video)
        play(factory, "stream", PlayerSource.Streaming(AdVideoDevice.url(server)), loop)
        server.stop(0)
        // A path that does not exist should end in the error callback, which also sets ended so
        // that both waits stop early.
        play(factory, "missing", PlayerSource.Local(File(video.parentFile, "missing.mp4").path), loop)
    }

    private fun play(factory: AdVideoPlayerFactoryImpl, name: String, source: PlayerSource, loop: Boolean) {
        println("[$name] createVideoPlayer($source, loopPlayback=$loop)")
        // Set by the Finished state or by an error, this flag ends both waits.
        var ended = false
        val player =
            factory.createVideoPlayer(
                source, 0, loop, AdnMediaScaleMode.FIT, true,
                { println("[$name] first frame rendered") },
                { println("[$name] state $it"); if (it == VideoState.Finished) ended = true },
                { println("[$name] buffered $it") },
                { println("[$name] progress $it") },
                { println("[$name] error $it"); ended = true }
            )
        val view = player.playerView as StyledPlayerView
        println("[$name] playerView ${view.javaClass.simpleName}, resizeMode ${view.resizeMode}, surface ${view.videoSurfaceView?.javaClass?.simpleName}")
        // The TextureView gets its surface only here, as it would once a screen shows the view.
        AdVideoDevice.show(view)
        player.setMute(true)
        println("[$name] setMute(true) -> volume ${view.player?.volume}; play()")
        player.play()
        // Plays until past 400 ms or the end, for at most 10 s of looper time, so the pause lands
        // partway through a short video.
        AdVideoDevice.runUntil(10_000) { ended || player.playbackPosition > 400 }
        println("[$name] pause()")
        player.pause()
        player.setMute(false)
        println("[$name] setMute(false) -> volume ${view.player?.volume}; play()")
        player.play()
        // A looping video never finishes, so it runs for a fixed 2.5 s to show a few loops;
        // otherwise it waits for the end, up to 10 s.
        AdVideoDevice.runUntil(if (loop) 2_500 else 10_000) { ended && !loop }
        // Release comes last, after which isDestroyed is printed.
        player.release()
        println("[$name] release() -> isDestroyed ${player.isDestroyed}")
    }
}
