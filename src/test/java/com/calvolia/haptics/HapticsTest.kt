/*
 * Checks Haptics against Robolectric's shadow vibrator. Each test flips the shadow's capabilities,
 * calls Haptics, and then reads back what was played, from the shadow's own fields and, for
 * amplitudes and effect ids, by reflection on the last played segments. JUnit builds a new
 * instance for each test, so every test gets a fresh activity, shadow and Haptics.
 */
package com.calvolia.haptics

import android.app.Activity
import android.os.VibrationEffect
import android.os.Vibrator
import kotlinx.serialization.SerializationException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HapticsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The tests toggle and read this shadow, not the Vibrator itself.
     */
    private val device = shadowOf(activity.getSystemService(Vibrator::class.java))
    private val haptics = Haptics(activity)

    /** A property of each segment of the effect the vibrator played last. */
    private fun played(getter: String) = playedSegments().map { it.javaClass.getMethod(getter).invoke(it) }

    /** The amplitudes (0..1, or -1 for the default) of the steps the vibrator played last. */
    private fun playedAmplitudes() = played("getAmplitude")

    @Test
    fun tellsWhetherTheDeviceVibratesAndControlsAmplitude() {
        // The two capabilities are set independently, so each check reads only its own flag, tried
        // in both combinations.
        device.setHasVibrator(true)
        device.setHasAmplitudeControl(false)
        assertTrue(haptics.hasVibrator())
        assertFalse(haptics.hasAmplitudeControl())
        device.setHasVibrator(false)
        device.setHasAmplitudeControl(true)
        assertFalse(haptics.hasVibrator())
        assertTrue(haptics.hasAmplitudeControl())
    }

    @Test
    fun oneShotKeepsItsAmplitudeOnlyWithAmplitudeControl() {
        device.setHasAmplitudeControl(true)
        // An amplitude of 51 of 255 is expected back as 0.2, on the 0..1 scale that the segment
        // keeps.
        haptics.vibrate(120, 51)
        assertEquals(120, device.milliseconds)
        assertEquals(listOf(0.2f), playedAmplitudes())

        device.setHasAmplitudeControl(false)
        haptics.vibrate(80, 51)
        assertEquals(80, device.milliseconds)
        // Without amplitude control, the amplitude is expected to fall back to the default marker
        // instead of 51/255.
        assertEquals(listOf(VibrationEffect.DEFAULT_AMPLITUDE.toFloat()), playedAmplitudes())

        // With no vibrator the call is expected to play nothing, so the shadow still holds the
        // earlier 80 ms.
        device.setHasVibrator(false)
        haptics.vibrate(300, 51)
        assertEquals(80, device.milliseconds)
    }

    @Test
    fun playsJsonWaveforms() {
        device.setHasAmplitudeControl(true)
        haptics.vibrate("""{"timings":[100,50],"amplitudes":[255,0]}""")
        // The timings pass through unchanged, and amplitudes 255 and 0 are expected as 1 and 0.
        assertEquals(listOf(100L, 50L), device.pattern.toList())
        assertEquals(listOf(1f, 0f), playedAmplitudes())

        device.setHasAmplitudeControl(false)
        // Without amplitude control, a pattern of several steps is still expected to play its
        // timings.
        haptics.vibrate("""{"timings":[30,70],"amplitudes":[255,0]}""")
        assertEquals(listOf(30L, 70L), device.pattern.toList())

        // A one-step pattern is a one-shot, which vibrates even without amplitude control.
        haptics.vibrate("""{"timings":[40],"amplitudes":[200]}""")
        assertEquals(40, device.milliseconds)
        assertEquals(listOf(VibrationEffect.DEFAULT_AMPLITUDE.toFloat()), playedAmplitudes())
    }

    @Test(expected = SerializationException::class)
    fun malformedPatternThrows() {
        // The JSON lacks its closing brace, so parsing is expected to fail with
        // kotlinx.serialization's exception rather than play anything.
        haptics.vibrate("""{"timings":[100,50]""")
    }

    @Test
    fun playsPredefinedEffectsByName() {
        // BUZZ is expected to play the click effect, the same as CLICK.
        mapOf(
            "CLICK" to VibrationEffect.EFFECT_CLICK,
            "DOUBLE_CLICK" to VibrationEffect.EFFECT_DOUBLE_CLICK,
            "TICK" to VibrationEffect.EFFECT_TICK,
            "HEAVY_CLICK" to VibrationEffect.EFFECT_HEAVY_CLICK,
            "BUZZ" to VibrationEffect.EFFECT_CLICK
        ).forEach { (name, effect) ->
            haptics.vibratePredefined(name)
            // The name doubles as the assertion message, so a failure shows which effect went
            // wrong.
            assertEquals(name, listOf(effect), played("getEffectId"))
        }
    }

    @Test
    fun cancelStopsVibrating() {
        // A 5000 ms one-shot leaves the shadow vibrating, so the cancel that follows has something
        // to stop.
        haptics.vibrate(5000, 100)
        assertTrue(device.isVibrating)
        haptics.cancel()
        assertFalse(device.isVibrating)
        assertTrue(device.isCancelled)
    }
}
