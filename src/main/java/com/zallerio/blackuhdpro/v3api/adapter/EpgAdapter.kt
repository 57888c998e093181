package com.zallerio.blackuhdpro.v3api.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.player.EpgHelper
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import com.br.cstecp2p.R
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A channel's guide, one programme a row with its start and end time. The programme on now is
 * drawn activated; a focused row becomes the selected one and is shown through the EpgListener.
 */
class EpgAdapter(private val context: Context, private val epgListener: EpgListener) : RecyclerView.Adapter<EpgAdapter.EpgViewHolder>() {

    interface EpgAdapterListener {
        fun onPositionChanged(position: Int)
    }

    private var events: MutableList<EpgEvent> = ArrayList()
    private var listener: EpgAdapterListener? = null

    /** The row on now (or 0) after setEvents, then the row focused last. */
    var selectedPosition = 0
        private set

    /** The programme on now is drawn activated; -1 when none is. */
    private var currentPosition = -1

    /** The rows' time format, read with each new guide. */
    private lateinit var timeFormat: SimpleDateFormat

    fun setListener(listener: EpgAdapterListener) {
        this.listener = listener
    }

    /** Null clears the guide. */
    fun setEvents(events: MutableList<EpgEvent>?) {
        this.events = events ?: ArrayList()
        timeFormat = SimpleDateFormat(PreferenceHelper.getTimeFormat(context) + ":mm", Locale.getDefault())
        currentPosition = events?.let { EpgHelper.findCurrentIndex(context, it) } ?: -1
        selectedPosition = maxOf(currentPosition, 0)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = events.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgViewHolder =
        EpgViewHolder(LayoutInflater.from(context).inflate(R.layout.v3_layout_epg_row, parent, false))

    override fun onBindViewHolder(holder: EpgViewHolder, position: Int) {
        holder.bind(events[position], position == currentPosition)
    }

    inner class EpgViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val timeView: TextView = view.findViewById(ViewIds.epgTime)
        private val titleView: TextView = view.findViewById(ViewIds.epgName)

        fun bind(event: EpgEvent, onNow: Boolean) {
            timeView.text = "${timeFormat.format(event.start)} - ${timeFormat.format(event.end)}"
            titleView.text = event.title ?: ""
            itemView.isActivated = onNow
            itemView.setOnFocusChangeListener { _, hasFocus ->
                val position = adapterPosition
                if (hasFocus && position != RecyclerView.NO_POSITION) {
                    selectedPosition = position
                    epgListener.showEpgInfo(events[position])
                    listener?.onPositionChanged(position)
                }
            }
        }
    }
}
