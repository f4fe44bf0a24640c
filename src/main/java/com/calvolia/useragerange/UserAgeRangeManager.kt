/*
 * Asks Google Play Age Signals for the user's age range and reports a verdict to a proxy callback
 * as a status string and a reason. The real entry point and the fake entry point both send their
 * result through one shared handler. That handler compares the reported lower age bound against a
 * gate given by the caller. Results arrive through task success and failure listeners, and any
 * failure reports "Declined" with a reason string.
 */
package com.calvolia.useragerange

import android.content.Context
import android.util.Log
import com.coredian.UnityApi
import com.google.android.play.agesignals.AgeSignalsException
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import kotlin.jvm.JvmStatic

object UserAgeRangeManager {
    private const val TAG = "UserAgeRangeManager"
    
    @JvmStatic
    fun getAgeSignal(ageGate: Int, userAgeRangeProxy: UserAgeRangeProxy) {
        // requireContext throws when no Unity activity is current, so this call can fail before
        // any listener is attached.
        val ageSignalsManager = AgeSignalsManagerFactory.create(requireContext())
        val request = AgeSignalsRequest.builder().build()

        ageSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener { result ->
                handleAgeSignalsResult(ageGate, result, userAgeRangeProxy)
            }
            .addOnFailureListener { exception ->
                Log.i(TAG, "AGE SIGNAL check failed: ${exception.message}")
                userAgeRangeProxy.UserAgeRangeCallback("Declined", getFailureReason(exception))
            }
    }

    // Maps an exception to a failure reason string
    private fun getFailureReason(exception: Exception): String {
        // An Age Signals error reports its numeric error code as the reason, and any other
        // exception reports its class name and message.
        return when (exception) {
            is AgeSignalsException -> exception.errorCode.toString()
            else -> exception.javaClass.simpleName + ":" + exception.message
        }
    }

    @JvmStatic
    fun getFakeAgeSignal(ageGate: Int, userAgeRangeProxy: UserAgeRangeProxy) {
        // Builds a canned result with lower bound 0. Any positive gate therefore yields Denied
        // with under_age, while a gate of 0 yields Granted.
        val fakeResult = AgeSignalsResult.builder()
            .setUserStatus(5)
            .setAgeLower(0)
            .setAgeUpper(12)
            .setInstallId("fake_under_age_install_id")
            .build()

        val fakeAgeSignalsManager = FakeAgeSignalsManager()
        fakeAgeSignalsManager.setNextAgeSignalsResult(fakeResult)

        val request = AgeSignalsRequest.builder().build()

        fakeAgeSignalsManager
            .checkAgeSignals(request)
            .addOnSuccessListener { result ->
                handleAgeSignalsResult(ageGate, result, userAgeRangeProxy)
            }
            .addOnFailureListener { exception ->
                Log.e(TAG, "FAKE AGE SIGNAL check failed: ${exception.message}")
                userAgeRangeProxy.UserAgeRangeCallback("Declined", getFailureReason(exception))
            }
    }

    private fun handleAgeSignalsResult(
        ageGate: Int,
        ageSignalsResult: AgeSignalsResult?,
        userAgeRangeProxy: UserAgeRangeProxy?
    ) {
        // For example, with a gate of 13, a lower bound of 13 gives Granted and 12 gives Denied.
        // With no lower bound, the reason is the user status number, or no_age_lower when the
        // status is also missing.
        val lowerBound = ageSignalsResult?.ageLower()
        if (lowerBound != null) {
            if (lowerBound >= ageGate){
                userAgeRangeProxy?.UserAgeRangeCallback("Granted", "")
            } else {
                userAgeRangeProxy?.UserAgeRangeCallback("Denied", "under_age")
            }
        } else {
            val reason = ageSignalsResult?.userStatus()?.toString() ?: "no_age_lower"
            userAgeRangeProxy?.UserAgeRangeCallback("Declined", reason)
        }
    }

    private fun requireContext(): Context {
        val activity = UnityApi.getCurrentActivity() ?: throw IllegalStateException("Unity activity is null")
        return activity.applicationContext
    }
}
