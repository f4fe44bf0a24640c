/*
 * Tests the age gate through a proxy that records its calls. Each case sets the answer of the next
 * Age Signals manager, calls UserAgeRangeManager, idles the main looper so that the answer
 * arrives, and expects exactly one callback. The current activity and the test manager are static,
 * so both are cleared after each test.
 */
package com.calvolia.useragerange

import android.app.Activity
import android.os.Looper
import com.coredian.UnityApi
import com.google.android.play.agesignals.AgeSignalsManagerFactory
import com.google.android.play.agesignals.AgeSignalsResult
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserAgeRangeManagerTest {
    private val calls = mutableListOf<Pair<String, String>>()
    private val proxy =
        object : UserAgeRangeProxy {
            override fun UserAgeRangeCallback(status: String, reason: String) {
                calls += status to reason
            }
        }

    @After
    fun forgetUnity() {
        UnityApi.setCurrentActivity(null)
        AgeSignalsManagerFactory.testManager = null
    }

    private fun ageSignal(ageGate: Int): Pair<String, String> {
        calls.clear()
        UserAgeRangeManager.getAgeSignal(ageGate, proxy)
        // The callback comes through the main looper, so the looper must be idled before calls is
        // read, and single() fails on no call or on several.
        shadowOf(Looper.getMainLooper()).idle()
        return calls.single()
    }

    private fun answer(ageLower: Int?, userStatus: Int?) {
        AgeSignalsManagerFactory.testManager =
            FakeAgeSignalsManager().apply {
                setNextAgeSignalsResult(AgeSignalsResult.builder().setAgeLower(ageLower).setUserStatus(userStatus).build())
            }
    }

    @Test
    fun ageGateThroughPlayAgeSignals() {
        // With no current activity the call is expected to throw at once and report nothing.
        assertThrows(IllegalStateException::class.java) { UserAgeRangeManager.getAgeSignal(13, proxy) }
        assertEquals(emptyList<Pair<String, String>>(), calls)

        UnityApi.setCurrentActivity(Robolectric.buildActivity(Activity::class.java).setup().get())
        // With no test manager the factory's manager fails with PLAY_STORE_NOT_FOUND, which is
        // expected as Declined with that code as its text.
        assertEquals("Declined" to "${AgeSignalsManagerFactory.PLAY_STORE_NOT_FOUND}", ageSignal(13))

        // A lower age bound equal to the gate, 13 for 13, grants, and 12 denies as under age. With
        // no bound the result is Declined, with the user status as reason when there is one, else
        // no_age_lower.
        answer(ageLower = 13, userStatus = 1)
        assertEquals("Granted" to "", ageSignal(13))
        answer(ageLower = 12, userStatus = 1)
        assertEquals("Denied" to "under_age", ageSignal(13))
        answer(ageLower = null, userStatus = 3)
        assertEquals("Declined" to "3", ageSignal(13))
        answer(ageLower = null, userStatus = null)
        assertEquals("Declined" to "no_age_lower", ageSignal(13))

        AgeSignalsManagerFactory.testManager =
            FakeAgeSignalsManager().apply { setNextAgeSignalsException(IllegalArgumentException("bad request")) }
        // A failed task is expected as Declined, giving the exception's simple class name and
        // message joined by a colon.
        assertEquals("Declined" to "IllegalArgumentException:bad request", ageSignal(13))
    }

    @Test
    fun ageGateOnTheFakeUnderAgeResult() {
        // The fake answer is expected to pass a gate of 0 and fail one of 13, both delivered by
        // one idle in call order.
        UserAgeRangeManager.getFakeAgeSignal(0, proxy)
        UserAgeRangeManager.getFakeAgeSignal(13, proxy)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("Granted" to "", "Denied" to "under_age"), calls)
    }
}
