/*
 * Sends error messages to Android's log under the caller's tag.
 */
package io.adn.sdk.internal.common.logger

import android.util.Log

object Logger {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
