/*
 * Lists one content type's categories as checkable rows whose check mark mirrors each Category's
 * locked flag. A click flips locked between 0 and 1 on the same object held in the list given to
 * setItems, then redraws the check. Nothing is written to a database here, so the owner hands that
 * same list to a saveCategories call to keep the change.
 */
package com.zallerio.blackuhdpro.v3api.adapter.settings.parental

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category

/**
 * The categories of one content type. A click toggles the category's lock flag in place; the
 * owner of the list saves it.
 */
class CategoryAdapter : RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder>() {

    /**
     * The reference is kept as given, so lock changes show up in the caller's list.
     */
    private var items: List<Category> = emptyList()

    fun setItems(items: List<Category>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryViewHolder =
        CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.v3_item_parental_category, parent, false))

    override fun onBindViewHolder(holder: CategoryViewHolder, position: Int) {
        val row = holder.itemView as CheckedTextView
        val category = items[position]
        row.text = category.liveStreamCategoryName
        row.isChecked = category.locked == 1
        row.setOnClickListener {
            // Any value other than 1 counts as unlocked and becomes 1.
            category.locked = if (category.locked == 1) 0 else 1
            row.isChecked = category.locked == 1
        }
    }

    class CategoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
