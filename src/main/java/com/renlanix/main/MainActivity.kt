/*
 * Starts the activity in full-screen mode and passes the engine a new PRPaymentGoogleBilling as
 * its payment part, along with fixed settings.
 */
package com.renlanix.main

import android.os.Bundle
import com.payment.google.PRPaymentGoogleBilling
import com.rubyengine.PRActivity
import com.rubyengine.RubyEngine

class MainActivity : PRActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setFullScreenMode(true)
        RubyEngine.initEngine(
            this, 1, PRPaymentGoogleBilling(),
            ArrayList(), true, false, null, null, null, null
        )
    }
}
