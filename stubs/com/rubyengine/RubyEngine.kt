// Stand-in for the RubyEngine game engine, which can't be had here: it keeps the main activity
// and initializes the payment part; the arguments it has no use for are taken and left alone.
package com.rubyengine

import android.app.Activity

class RubyEngine private constructor() {
    lateinit var mainActivity: Activity
        private set

    companion object {
        private val engine = RubyEngine()

        @JvmStatic
        fun getInstance(): RubyEngine = engine

        @JvmStatic
        fun initEngine(
            activity: Activity, engineType: Int, payment: PRPaymentPart, parts: ArrayList<Any>,
            flag1: Boolean, flag2: Boolean, extra1: Any?, extra2: Any?, extra3: Any?, extra4: Any?
        ) {
            engine.mainActivity = activity
            payment.initialize()
        }
    }
}
