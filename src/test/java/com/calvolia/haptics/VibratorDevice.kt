package com.calvolia.haptics

import org.robolectric.shadows.ShadowVibrator

/** The segments of the effect that Robolectric's vibrator played last; its shadow keeps them hidden. */
fun playedSegments(): List<Any> =
    (ShadowVibrator::class.java.getDeclaredField("vibrationEffectSegments").apply { isAccessible = true }.get(null) as List<*>)
        .map { it!! }
