package com.zallerio.blackuhdpro.v3api.epg.retriever

import android.content.Context
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent

/** Reads a channel's imported guide. */
class EpgRetriever(context: Context, private val listener: EpgListener) {

    private val db by lazy { DbHandler(context) }

    interface EpgListener {
        fun onEpgLoaded(epg: MutableList<EpgEvent>)
        fun hideContentInfo() {}
        fun showEpgLoading() {}
        fun hideEpgLoading() {}
    }

    /**
     * The channel's programmes in start order, or false when it has none (the listener is then
     * told to hide the guide info).
     */
    fun getEpg(epgChannelId: String?): Any {
        listener.showEpgLoading()
        val events = if (epgChannelId.isNullOrEmpty()) mutableListOf() else db.getEpg(epgChannelId)
        listener.hideEpgLoading()
        if (events.isEmpty()) {
            listener.hideContentInfo()
            return false
        }
        return events
    }
}
