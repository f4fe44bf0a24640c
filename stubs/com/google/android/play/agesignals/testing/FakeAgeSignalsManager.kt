// Stand-in for Play Age Signals' fake manager: answers with what was set on it last.
package com.google.android.play.agesignals.testing

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.agesignals.AgeSignalsManager
import com.google.android.play.agesignals.AgeSignalsRequest
import com.google.android.play.agesignals.AgeSignalsResult

class FakeAgeSignalsManager : AgeSignalsManager {
    private var nextResult: AgeSignalsResult? = null
    private var nextException: Exception? = null

    fun setNextAgeSignalsResult(result: AgeSignalsResult) {
        nextResult = result
        nextException = null
    }

    fun setNextAgeSignalsException(exception: Exception) {
        nextException = exception
    }

    override fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult> =
        nextException?.let { Tasks.forException(it) } ?: Tasks.forResult(nextResult)
}
