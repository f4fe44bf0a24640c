/*
 * Holds a decoded vibration pattern as parallel arrays of step durations in milliseconds and
 * amplitudes. Equality and hashing compare array contents, because a data class would otherwise
 * compare its arrays by identity.
 */
package com.calvolia.haptics

import kotlinx.serialization.Serializable

@Serializable
data class VibrationWaveformModel(val timings: IntArray, val amplitudes: IntArray) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as VibrationWaveformModel

        if (!timings.contentEquals(other.timings)) return false
        if (!amplitudes.contentEquals(other.amplitudes)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = timings.contentHashCode()
        result = 31 * result + amplitudes.contentHashCode()
        return result
    }
}
