package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent

interface EpgListener {
    /** A guide row got focus. */
    fun showEpgInfo(epg: EpgEvent)
}
