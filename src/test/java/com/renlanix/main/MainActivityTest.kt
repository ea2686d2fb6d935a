/*
 * Checks MainActivity setup under Robolectric with the real billing library. The window must be
 * full screen, the engine stub must hold this activity, and a payment part must exist. That part
 * stays disabled, so a payment is refused and exactly one failure is logged.
 */
package com.renlanix.main

import android.view.WindowManager
import com.payment.google.PRPaymentGoogleBilling
import com.rubyengine.PRPaymentManager
import com.rubyengine.RubyEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsFullScreenAndHandsTheEngineItsPaymentPart() {
        // Clearing the singleton first means the non-null instance checked below can only come
        // from this activity's setup.
        PRPaymentGoogleBilling.mInstance = null
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals("com.renlanix.main", activity.packageName)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0)
        assertSame(activity, RubyEngine.getInstance().mainActivity)
        val part = PRPaymentGoogleBilling.instance
        assertNotNull(part)

        // Google Play is absent here: the real billing library answers that billing is unavailable
        assertFalse(part!!.isEnabled())
        assertFalse(part.startPayment("gem", "Gem", 0.99f))
        assertEquals(listOf("onPaymentFailed"), ShadowLog.getLogsForTag(PRPaymentManager.TAG).map { it.msg })
    }
}
