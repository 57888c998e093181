/*
 * Keeps series in their own SQLite file, with the shared categories table under type "series" and
 * a series table carrying a 0/1 favourite flag. replaceContent rewrites both in one transaction
 * and puts the favourites back by the panel's series_id. This is needed because the row id,
 * exposed as uniqueId, is regenerated on each import. Every list read goes through query, ordered
 * by row id, so lists follow import order.
 */
package com.zallerio.blackuhdpro.v2api.data.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.db.CategoryTable
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo

/**
 * Series and their categories with the parental locks and the favourites. uniqueId is the series'
 * row id.
 */
class SeriesDatabase(context: Context) : SQLiteOpenHelper(context.applicationContext, "series.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CategoryTable.CREATE)
        db.execSQL("CREATE TABLE series (id INTEGER PRIMARY KEY AUTOINCREMENT, series_id INTEGER NOT NULL, " +
                "name TEXT NOT NULL, cover TEXT, category_id TEXT NOT NULL, favourite INTEGER NOT NULL DEFAULT 0)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** With applyLocks the locked categories are left out. */
    fun getCategories(applyLocks: Boolean): ArrayList<Category> =
        CategoryTable.read(readableDatabase, "series", applyLocks)

    /**
     * No category or lock filter is applied; every stored series is returned.
     */
    val allSeries: ArrayList<SeriesInfo>
        get() = query(null, null)

    val allFavSeries: ArrayList<SeriesInfo>
        get() = query("favourite = 1", null)

    /**
     * Category locks are not consulted here.
     */
    fun getAllSeriesByCategory(categoryId: String): ArrayList<SeriesInfo> = query("category_id = ?", arrayOf(categoryId))

    fun setFavourite(uniqueId: Int, favourite: Boolean): Boolean {
        val values = ContentValues().apply { put("favourite", if (favourite) 1 else 0) }
        // Returns true only if a row with that uniqueId exists.
        return writableDatabase.update("series", values, "id = ?", arrayOf(uniqueId.toString())) > 0
    }

    fun isFavourite(uniqueId: Int): Boolean {
        readableDatabase.query("series", arrayOf("favourite"), "id = ?", arrayOf(uniqueId.toString()), null, null, null).use {
            return it.moveToFirst() && it.getInt(0) == 1
        }
    }

    fun saveCategories(categories: List<Category>): Boolean =
        CategoryTable.saveLocks(writableDatabase, "series", categories)

    /** Replaces the categories and series; favourites and locks are kept by id. */
    fun replaceContent(categories: List<Category>, series: List<SeriesInfo>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            CategoryTable.replace(db, "series", categories)
            // Only the stored flags carry over, since SeriesInfo has no favourite field of its
            // own.
            val favourites = HashSet<Int>()
            db.query("series", arrayOf("series_id"), "favourite = 1", null, null, null, null).use {
                while (it.moveToNext()) favourites.add(it.getInt(0))
            }
            // The series table has no type column, so every row is deleted.
            db.delete("series", null, null)
            for (item in series) {
                db.insert("series", null, ContentValues().apply {
                    put("series_id", item.seriesId)
                    put("name", item.name)
                    put("cover", item.cover)
                    put("category_id", item.categoryId)
                    put("favourite", if (item.seriesId in favourites) 1 else 0)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun query(selection: String?, args: Array<String>?): ArrayList<SeriesInfo> {
        val series = ArrayList<SeriesInfo>()
        readableDatabase.query("series", arrayOf("series_id", "name", "cover", "category_id", "id"), selection, args, null, null, "id").use {
            while (it.moveToNext()) {
                // cover is the only nullable column read here; the others are declared NOT NULL.
                series.add(SeriesInfo(it.getInt(0), it.getString(1), if (it.isNull(2)) null else it.getString(2), it.getString(3), it.getInt(4)))
            }
        }
        return series
    }
}
