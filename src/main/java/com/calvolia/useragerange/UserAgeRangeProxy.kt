/*
 * Declares the one callback through which the age gate reports its status and reason.
 */
package com.calvolia.useragerange

/** Implemented on Unity's side by an AndroidJavaProxy; receives the age gate's outcome. */
interface UserAgeRangeProxy {
    fun UserAgeRangeCallback(status: String, reason: String)
}
