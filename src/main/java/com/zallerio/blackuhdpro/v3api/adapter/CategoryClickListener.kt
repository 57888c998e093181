/*
 * Reports a category chosen at an adapter position.
 */
package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.data.Category

interface CategoryClickListener {
    fun onCategorySelected(position: Int, category: Category)
}
