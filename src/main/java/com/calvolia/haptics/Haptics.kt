/*
 * Wraps the platform vibrator so callers can check for hardware support and play one-shot,
 * waveform or predefined vibrations. The constructor picks the vibrator once. On Android 12 (API
 * 31) and later it takes the default vibrator from VibratorManager, and on earlier versions it
 * uses the legacy vibrator service. Every play method reads that stored vibrator, and cancel stops
 * both the manager, when present, and the vibrator.
 */
package com.calvolia.haptics

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Haptics(context: Context) {

    /**
     * Stays null below Android 12, so cancel reaches it only through a safe call.
     */
    private var vibratorManager: VibratorManager? = null

    private var vibrator: Vibrator

    init {
        Log.d("Haptic Native", "Haptics :: constructor")

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibrator = (context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
    }

    fun cancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            vibratorManager?.cancel()
        }

        vibrator.cancel()
    }

    fun hasAmplitudeControl(): Boolean {
        Log.d("Haptic Native ", "Haptics :: hasAmplitudeControl")

        return vibrator.hasAmplitudeControl()
    }

    fun hasVibrator(): Boolean {
        Log.d("Haptic Native ", "Haptics :: hasVibrator")

        return vibrator.hasVibrator()
    }

    /**
     * Plays a single pulse and does nothing on a device without a vibrator. Without amplitude
     * control, the requested amplitude is replaced by the system default.
     */
    fun vibrate(milliseconds: Long, amplitude: Int) {
        Log.d("Haptic Native ", "Haptics :: vibrate :: milliseconds, amplitude")

        if (vibrator.hasVibrator()) {
            if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, amplitude))
            } else {
                vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE))
            }
        }
    }

    /**
     * Decodes a JSON object with timings and amplitudes arrays, and malformed JSON throws from
     * decodeFromString. A one-entry pattern such as timings [300] with amplitudes [128] goes to
     * the one-shot overload. Any other pattern becomes a waveform played once, because repeat
     * index -1 turns off looping.
     */
    fun vibrate(patternJson: String) {
        Log.d("Haptic Native", "Haptics :: vibrate :: patternJson")

        val model = Json.decodeFromString<VibrationWaveformModel>(patternJson)
        if (model.timings.size == 1 && model.amplitudes.size == 1) return vibrate(model.timings[0].toLong(), model.amplitudes[0])

        val pattern = LongArray(model.timings.size) { i -> model.timings[i].toLong() }

        if (vibrator.hasVibrator()) {
            if (vibrator.hasAmplitudeControl()) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, model.amplitudes, -1))
            } else {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
            }
        }
    }

    fun vibratePredefined(effect: String) {
        Log.d("Haptic Native ", "Haptics :: vibratePredefined")

        // Any name outside the four listed falls back to a single click.
        val vibrationEffect: Int = when (effect) {
            "DOUBLE_CLICK" -> VibrationEffect.EFFECT_DOUBLE_CLICK
            "TICK" -> VibrationEffect.EFFECT_TICK
            "CLICK" -> VibrationEffect.EFFECT_CLICK
            "HEAVY_CLICK" -> VibrationEffect.EFFECT_HEAVY_CLICK
            else -> VibrationEffect.EFFECT_CLICK
        }

        // createPredefined exists only from Android 10 (API 29).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            vibrator.vibrate(VibrationEffect.createPredefined(vibrationEffect))
        } else {
            // Predefined effects are unavailable here, so use a plain one-shot vibration.
            vibrate(200, VibrationEffect.DEFAULT_AMPLITUDE)
        }
    }
}
