// Stand-in for Google Play Age Signals, which the registries here don't serve: only the members
// that UserAgeRangeManager calls. Its tasks are the real ones of play-services-tasks.
package com.google.android.play.agesignals

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class AgeSignalsException(val errorCode: Int) : Exception("Age signals error: $errorCode")

class AgeSignalsRequest private constructor() {
    class Builder {
        fun build() = AgeSignalsRequest()
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

class AgeSignalsResult private constructor(
    private val userStatus: Int?,
    private val ageLower: Int?,
    private val ageUpper: Int?,
    private val installId: String?
) {
    fun userStatus(): Int? = userStatus
    fun ageLower(): Int? = ageLower

    class Builder {
        private var userStatus: Int? = null
        private var ageLower: Int? = null
        private var ageUpper: Int? = null
        private var installId: String? = null

        fun setUserStatus(userStatus: Int?) = apply { this.userStatus = userStatus }
        fun setAgeLower(ageLower: Int?) = apply { this.ageLower = ageLower }
        fun setAgeUpper(ageUpper: Int?) = apply { this.ageUpper = ageUpper }
        fun setInstallId(installId: String?) = apply { this.installId = installId }
        fun build() = AgeSignalsResult(userStatus, ageLower, ageUpper, installId)
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}

interface AgeSignalsManager {
    fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult>
}

object AgeSignalsManagerFactory {
    /** The error code Play gives when no Play Store app can be reached, as on these machines. */
    const val PLAY_STORE_NOT_FOUND = -2

    /** Only a test sets this, to choose what the next manager answers. */
    @JvmStatic
    var testManager: AgeSignalsManager? = null

    @JvmStatic
    fun create(context: Context): AgeSignalsManager = testManager ?: object : AgeSignalsManager {
        override fun checkAgeSignals(request: AgeSignalsRequest): Task<AgeSignalsResult> =
            Tasks.forException(AgeSignalsException(PLAY_STORE_NOT_FOUND))
    }
}
