/*
 * Stores the categories of several content types in one table, with a type string telling them
 * apart. read returns one type's categories in rowid order, which is the order replace inserted
 * them. saveLocks writes back only the locked flags edited on the parental screen. replace swaps a
 * type's whole list and keeps the locks already set, and it opens no transaction of its own, so
 * callers wrap it together with their own row rewrite.
 */
package com.zallerio.blackuhdpro.data.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.zallerio.blackuhdpro.data.Category

/**
 * The categories table that DbHandler and SeriesDatabase both hold, one type of content per
 * type value, in import order.
 */
internal object CategoryTable {

    /**
     * There is no key or uniqueness constraint, so the same category_id can appear under two
     * types; rows are matched by type plus category_id.
     */
    const val CREATE = "CREATE TABLE categories (type TEXT NOT NULL, category_id TEXT NOT NULL, " +
            "name TEXT NOT NULL, locked INTEGER NOT NULL DEFAULT 0)"

    /** With applyLocks the locked categories are left out. */
    fun read(db: SQLiteDatabase, type: String, applyLocks: Boolean): ArrayList<Category> {
        val categories = ArrayList<Category>()
        // With rows A(locked 0) and B(locked 1), applyLocks returns only A, and without it both
        // come back.
        val selection = if (applyLocks) "type = ? AND locked = 0" else "type = ?"
        db.query("categories", arrayOf("category_id", "name", "locked"), selection, arrayOf(type), null, null, "rowid").use {
            while (it.moveToNext()) categories.add(Category(it.getString(0), it.getString(1), it.getInt(2)))
        }
        return categories
    }

    fun saveLocks(db: SQLiteDatabase, type: String, categories: List<Category>): Boolean {
        // Any exception, including one from beginTransaction, is turned into false. Leaving the
        // transaction without setTransactionSuccessful rolls back every update in the batch, so a
        // list is saved all or nothing.
        return try {
            db.beginTransaction()
            try {
                for (category in categories) {
                    val values = ContentValues().apply { put("locked", category.locked) }
                    // An update that matches no row changes nothing and still counts as success.
                    db.update("categories", values, "type = ? AND category_id = ?", arrayOf(type, category.liveStreamCategoryID))
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** Replaces the categories of one type; a category that was locked stays locked. */
    fun replace(db: SQLiteDatabase, type: String, categories: List<Category>) {
        // The locked ids are collected before the delete below erases their flags.
        val locked = HashSet<String>()
        db.query("categories", arrayOf("category_id"), "type = ? AND locked = 1", arrayOf(type), null, null, null).use {
            while (it.moveToNext()) locked.add(it.getString(0))
        }
        db.delete("categories", "type = ?", arrayOf(type))
        for (category in categories) {
            db.insert("categories", null, ContentValues().apply {
                put("type", type)
                put("category_id", category.liveStreamCategoryID)
                put("name", category.liveStreamCategoryName)
                // A lock survives an import only while the panel keeps the same category_id; a
                // category seen for the first time keeps the flag it arrived with.
                put("locked", if (category.liveStreamCategoryID in locked) 1 else category.locked)
            })
        }
    }
}
