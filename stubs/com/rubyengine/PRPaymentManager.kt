// Stand-in for the RubyEngine game engine, which can't be had here: instead of handing payment
// results to the game, it writes each one, with all its values, to the Android log.
package com.rubyengine

import android.util.Log

class PRPaymentManager private constructor() {
    fun onPaymentFailed() {
        Log.i(TAG, "onPaymentFailed")
    }

    fun onPaymentProductInfo(productId: String, name: String, price: String) {
        Log.i(TAG, "onPaymentProductInfo $productId|$name|$price")
    }

    fun onPaymentSucceed(
        productId: String, orderId: String, accID: String, userID: Int, zoneID: Int,
        extra1: String, extra2: String
    ) {
        Log.i(TAG, "onPaymentSucceed $productId|$orderId|$accID|$userID|$zoneID|$extra1|$extra2")
    }

    companion object {
        const val TAG = "PRPaymentManager"
        private val manager = PRPaymentManager()

        @JvmStatic
        fun getInstance(): PRPaymentManager = manager
    }
}
