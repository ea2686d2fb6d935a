/*
 * Runs MainActivity through Robolectric's full setup lifecycle with every log line on standard
 * output and BillingClient logging made verbose; it asserts nothing and is meant for watching a
 * launch.
 */
package com.renlanix.main

import android.util.Log
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Starts the app as Android does, with its log on standard output: `mvn test -Dtest=LaunchApp`. */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        ShadowLog.stream = System.out
        ShadowLog.setLoggable("BillingClient", Log.VERBOSE)
        Robolectric.buildActivity(MainActivity::class.java).setup()
    }
}
