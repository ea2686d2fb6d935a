// Stand-in for the RubyEngine game engine, which can't be had here: the game's base activity.
package com.rubyengine

import android.app.Activity
import android.view.WindowManager

open class PRActivity : Activity() {
    fun setFullScreenMode(fullScreen: Boolean) {
        if (fullScreen) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }
}
