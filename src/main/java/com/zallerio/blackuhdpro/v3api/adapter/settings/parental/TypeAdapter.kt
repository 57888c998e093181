package com.zallerio.blackuhdpro.v3api.adapter.settings.parental

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.br.cstecp2p.R

/**
 * The content types of the parental control screen, one row per type name, followed by the row
 * that opens the password change form. The marked row is the one whose content is shown.
 */
class TypeAdapter(private val types: Array<String>) : RecyclerView.Adapter<TypeAdapter.TypeViewHolder>() {

    private var listener: TypeSelectListener? = null
    private var selectedPosition = RecyclerView.NO_POSITION

    interface TypeSelectListener {
        /** A type row was chosen; position indexes the type names. */
        fun onTypeSelected(position: Int)

        /** The password row was chosen, passing over the category lists. */
        fun onPasswordSkipped()

        fun onCategorySelected(position: Int) {}

        fun onPasswordCancelled() {}
    }

    fun setListener(listener: TypeSelectListener) {
        this.listener = listener
    }

    /** Marks the row and tells the listener before returning. */
    fun selectPosition(position: Int) {
        val previous = selectedPosition
        selectedPosition = position
        if (previous != RecyclerView.NO_POSITION) notifyItemChanged(previous)
        notifyItemChanged(position)
        if (position < types.size) listener?.onTypeSelected(position) else listener?.onPasswordSkipped()
    }

    override fun getItemCount(): Int = types.size + 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TypeViewHolder =
        TypeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.v3_item_parental_type, parent, false))

    override fun onBindViewHolder(holder: TypeViewHolder, position: Int) {
        val row = holder.itemView as TextView
        if (position < types.size) row.text = types[position] else row.setText(R.string.pc_update_password)
        row.isActivated = position == selectedPosition
        row.setOnClickListener { selectPosition(holder.adapterPosition) }
    }

    class TypeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
