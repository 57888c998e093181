/*
 * Keeps live channels and movies in one SQLite file with three tables: the shared categories
 * table, a streams table whose type column separates "live" from "movie", and an epg table of
 * guide programmes. Imports go through replaceContent and replaceEpg, and each deletes and
 * reinserts inside one transaction. Reads build Category, Channel and EpgEvent objects straight
 * from cursors. Favourites are a 0/1 flag on the stream row, looked up by the row id that Channel
 * carries as uniqueId.
 */
package com.zallerio.blackuhdpro.data.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import java.util.Date

/**
 * Live channels and movies (type "live" and "movie"), their categories with the parental locks,
 * the favourites and the imported guide. uniqueId is the stream's row id.
 */
class DbHandler(context: Context) : SQLiteOpenHelper(context.applicationContext, "streams.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CategoryTable.CREATE)
        // With AUTOINCREMENT, a deleted id is never reused, so uniqueId values read before a
        // replaceContent match no row afterwards.
        db.execSQL("CREATE TABLE streams (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, " +
                "stream_id TEXT NOT NULL, name TEXT NOT NULL, stream_icon TEXT, container_extension TEXT NOT NULL, " +
                "num INTEGER, tv_archive INTEGER, epg_channel_id TEXT, description TEXT, " +
                "category_id TEXT NOT NULL, favourite INTEGER NOT NULL DEFAULT 0)")
        // start and stop hold Date.time milliseconds; the table has no key.
        db.execSQL("CREATE TABLE epg (channel_id TEXT NOT NULL, title TEXT, description TEXT, " +
                "start INTEGER NOT NULL, stop INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * The live categories, led by the Favourites entry "fav". With applyLocks the locked ones are
     * left out.
     */
    fun getCategories(applyLocks: Boolean): ArrayList<Category> {
        val categories = CategoryTable.read(readableDatabase, "live", applyLocks)
        // "fav" is added in memory only, always at index 0 and even with applyLocks; it has no
        // row, and getStreams recognises the id.
        categories.add(0, Category("fav", "Favourites"))
        return categories
    }

    fun getLockingVODCategories(applyLocks: Boolean): ArrayList<Category> =
        CategoryTable.read(readableDatabase, "movie", applyLocks)

    /** The streams of one type in a category; category "fav" gives the favourites of that type. */
    fun getStreams(categoryId: String, type: String): ArrayList<Channel> {
        // For "fav" the category is ignored: getStreams("fav", "live") returns every favourite
        // live channel across all categories. Category locks are not applied here.
        val selection = if (categoryId == "fav") "type = ? AND favourite = 1" else "type = ? AND category_id = ?"
        val args = if (categoryId == "fav") arrayOf(type) else arrayOf(type, categoryId)
        val streams = ArrayList<Channel>()
        // A null column list fetches every column, which channelAt needs because it looks columns
        // up by name. Rows are ordered by id, which is import order.
        readableDatabase.query("streams", null, selection, args, null, null, "id").use {
            while (it.moveToNext()) streams.add(channelAt(it))
        }
        return streams
    }

    val allFavVod: ArrayList<Channel>
        get() = getStreams("fav", "movie")

    fun addFavourite(channel: Channel): Boolean = setFavourite(channel.uniqueId, true)

    fun removeFavourite(channel: Channel): Boolean = setFavourite(channel.uniqueId, false)

    /**
     * Returns true only if a row with that id exists; the default uniqueId 0 never matches, since
     * AUTOINCREMENT ids start at 1.
     */
    fun setFavourite(uniqueId: Int, favourite: Boolean): Boolean {
        val values = ContentValues().apply { put("favourite", if (favourite) 1 else 0) }
        return writableDatabase.update("streams", values, "id = ?", arrayOf(uniqueId.toString())) > 0
    }

    fun isFavourite(uniqueId: Int): Boolean {
        readableDatabase.query("streams", arrayOf("favourite"), "id = ?", arrayOf(uniqueId.toString()), null, null, null).use {
            // A missing row reads as not favourite.
            return it.moveToFirst() && it.getInt(0) == 1
        }
    }

    fun saveCategories(categories: List<Category>): Boolean =
        CategoryTable.saveLocks(writableDatabase, "live", categories)

    fun saveVodCategories(categories: List<Category>): Boolean =
        CategoryTable.saveLocks(writableDatabase, "movie", categories)

    /** Replaces the categories and streams of one type; favourites and locks are kept by id. */
    fun replaceContent(type: String, categories: List<Category>, streams: List<Channel>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The categories are replaced inside the same transaction, so a failure anywhere rolls
            // back both categories and streams.
            CategoryTable.replace(db, type, categories)
            // Favourites are remembered by the panel's stream_id, because the row ids are
            // regenerated by the reinsert below.
            val favourites = HashSet<String>()
            db.query("streams", arrayOf("stream_id"), "type = ? AND favourite = 1", arrayOf(type), null, null, null).use {
                while (it.moveToNext()) favourites.add(it.getString(0))
            }
            db.delete("streams", "type = ?", arrayOf(type))
            for (stream in streams) {
                db.insert("streams", null, ContentValues().apply {
                    put("type", type)
                    put("stream_id", stream.streamId)
                    put("name", stream.name)
                    put("stream_icon", stream.streamIcon)
                    put("container_extension", stream.containerExtension)
                    put("num", stream.num)
                    put("tv_archive", stream.tvArchive)
                    put("epg_channel_id", stream.epgChannelId)
                    put("description", stream.description)
                    put("category_id", stream.categoryId)
                    // Either the stored flag or the incoming Channel's own flag marks a favourite.
                    // For example, stream "42" that was a favourite stays one even when the
                    // panel's copy carries 0.
                    put("favourite", if (stream.streamId in favourites || stream.isFavourite()) 1 else 0)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun replaceEpg(events: List<EpgEvent>) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // The guide rows of all channels are cleared, so each call replaces the whole guide.
            db.delete("epg", null, null)
            for (event in events) {
                db.insert("epg", null, ContentValues().apply {
                    put("channel_id", event.channelId)
                    put("title", event.title)
                    put("description", event.description)
                    put("start", event.start.time)
                    put("stop", event.end.time)
                })
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** The channel's programmes in start order. */
    fun getEpg(epgChannelId: String): MutableList<EpgEvent> {
        val events = ArrayList<EpgEvent>()
        // Ordered by start in milliseconds, ascending.
        readableDatabase.query("epg", arrayOf("channel_id", "title", "description", "start", "stop"),
            "channel_id = ?", arrayOf(epgChannelId), null, null, "start").use {
            while (it.moveToNext()) {
                events.add(EpgEvent(it.getString(0), it.getString(1), it.getString(2), Date(it.getLong(3)), Date(it.getLong(4))))
            }
        }
        return events
    }

    private fun channelAt(cursor: Cursor): Channel {
        // These helpers turn SQL NULL into Kotlin null. getColumnIndexOrThrow throws when a column
        // is missing from the cursor.
        fun text(column: String) = cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getString(it) }
        fun number(column: String) = cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getInt(it) }
        // The !! is applied only to columns that onCreate declares NOT NULL or that are the
        // primary key.
        return Channel(text("stream_id")!!, text("name")!!, text("stream_icon"), text("container_extension")!!,
            number("num"), number("tv_archive"), text("epg_channel_id"), text("description"), text("category_id")!!,
            number("id")!!, number("favourite")!!)
    }
}
