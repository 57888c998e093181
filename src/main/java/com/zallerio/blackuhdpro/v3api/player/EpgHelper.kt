package com.zallerio.blackuhdpro.v3api.player

import android.content.Context
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent

object EpgHelper {

    /** The index of the programme that covers now, or null when none does. */
    @Suppress("UNUSED_PARAMETER")
    fun findCurrentIndex(context: Context, events: MutableList<EpgEvent>): Int? {
        val now = System.currentTimeMillis()
        return events.indexOfFirst { it.start.time <= now && now < it.end.time }.takeIf { it >= 0 }
    }
}
