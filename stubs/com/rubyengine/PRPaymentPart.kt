// Stand-in for the RubyEngine game engine, which can't be had here: the payment part's
// interface, with only the members that PRPaymentGoogleBilling overrides.
package com.rubyengine

import android.content.Intent
import android.content.res.Configuration

interface PRPaymentPart {
    fun initialize()
    fun release()
    fun login(idx: Int)
    fun checkState()
    fun moreGames(): Boolean
    fun showExitDialog(): Boolean
    fun isEnabled(): Boolean
    fun startPayment(productId: String, name: String, price: Float): Boolean
    fun CTestAllocHostPonyColor(items: String)
    fun removeOrder(od: String)
    fun onResume()
    fun onPause()
    fun onStart()
    fun onStop()
    fun onRestart()
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    fun onEvent(event: String, value: String)
    fun onNewIntent(intent: Intent?)
    fun onRestoreIab()
    fun onConfigurationChanged(newConfig: Configuration?)
}
