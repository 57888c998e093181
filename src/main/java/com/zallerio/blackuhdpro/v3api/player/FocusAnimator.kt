package com.zallerio.blackuhdpro.v3api.player

import android.view.View

object FocusAnimator {

    private const val FOCUSED_SCALE = 1.1f
    private const val DURATION_MS = 150L

    /** Grows a focused view a little and brings it back to its size when focus leaves. */
    fun animateFocus(view: View, hasFocus: Boolean) {
        val scale = if (hasFocus) FOCUSED_SCALE else 1f
        view.animate().scaleX(scale).scaleY(scale).setDuration(DURATION_MS).start()
    }
}
