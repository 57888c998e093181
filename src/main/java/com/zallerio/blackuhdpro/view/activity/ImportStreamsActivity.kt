/*
 * Imports an account's panel content on a background thread and reports the outcome on the UI
 * thread. onCreate starts a thread that calls importAll, and importAll hands its result to
 * onImportEnded. importAll checks the saved account, logs in and fetches categories and streams
 * for live, movies and series, plus the XMLTV guide when asked. Only after all of that does it
 * write to DbHandler and SeriesDatabase. It returns a string resource id on failure or null on
 * success, and onImportEnded shows either an error screen with the settings button or finishes.
 * The text and number helpers normalise panel fields before they become Category, Channel and
 * SeriesInfo.
 */
package com.zallerio.blackuhdpro.view.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Xml
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel
import com.zallerio.blackuhdpro.data.db.DbHandler
import com.zallerio.blackuhdpro.v2api.data.SeriesInfo
import com.zallerio.blackuhdpro.v2api.data.db.SeriesDatabase
import com.zallerio.blackuhdpro.v3api.util.PanelApi
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.zallerio.blackuhdpro.view.utility.epg.domain.EpgEvent
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException
import java.io.StringReader
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Logs in to the account's panel and replaces the live, movie and series lists (and with
 * "doImportEpgToo" the guide). Everything is fetched before anything is written, so a refused login,
 * an unreachable server or unreadable data leaves the old lists as they were.
 */
class ImportStreamsActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before the import thread starts, so showProgress and onImportEnded
     * always find it set.
     */
    private lateinit var textProgress: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_import_streams)
        textProgress = findViewById(R.id.textImportProgress)
        // finish() takes this screen off the back stack, so going back from settings does not
        // return to a stopped import.
        findViewById<Button>(R.id.btnImportSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
            finish()
        }
        // With "justExit" a successful import only finishes; without it HomeActivity is opened
        // first.
        val justExit = intent.getBooleanExtra("justExit", false)
        val withEpg = intent.getBooleanExtra("doImportEpgToo", false)
        // The network and database work stays off the main thread, and runOnUiThread passes the
        // result back because onImportEnded touches views.
        Thread {
            val error = importAll(withEpg)
            runOnUiThread { onImportEnded(error, justExit) }
        }.start()
    }

    /** Gives the message of the failure, or null when the lists were replaced. */
    private fun importAll(withEpg: Boolean): Int? {
        // Without a saved server or user name no request is made at all.
        if (PreferenceHelper.getServer(this).isNullOrEmpty() || PreferenceHelper.getUsername(this).isNullOrEmpty()) {
            return R.string.import_no_account
        }
        return try {
            showProgress(R.string.import_logging_in)
            // A reply with no "user_info" object, or with "auth" missing or anything but 1 (optInt
            // gives 0 for a missing key), counts as refused.
            val userInfo = JSONObject(PanelApi.playerApi(this)).optJSONObject("user_info")
            if (userInfo == null || userInfo.optInt("auth") != 1) return R.string.import_login_refused
            val formats = userInfo.optJSONArray("allowed_output_formats") ?: JSONArray()

            showProgress(R.string.import_live)
            // Each call parses one whole JSON array, so a reply that is not an array throws
            // JSONException, and the import ends with import_failed before anything is saved.
            val liveCategories = categories("get_live_categories")
            val live = streams("get_live_streams", "ts")
            showProgress(R.string.import_movies)
            val movieCategories = categories("get_vod_categories")
            val movies = streams("get_vod_streams", "mp4")
            showProgress(R.string.import_series)
            val seriesCategories = categories("get_series_categories")
            // number() accepts 7, "7" or "7.0" alike, and each gives 7; series with no usable id
            // are dropped.
            val series = objects("get_series").mapNotNull {
                val id = it.number("series_id") ?: return@mapNotNull null
                SeriesInfo(id, it.text("name") ?: "", it.text("cover"), it.text("category_id") ?: "")
            }
            val epg = if (withEpg) {
                showProgress(R.string.import_epg)
                // The guide keeps only programmes of channels whose epg_channel_id came with the
                // fetched live streams; streams without one add nothing to the set.
                parseGuide(PanelApi.xmltv(this), live.mapNotNull { it.epgChannelId }.toSet())
            } else null

            showProgress(R.string.import_saving)
            // Formats are stored in the order the panel sent them.
            PreferenceHelper.saveOutputFormats(this, (0 until formats.length()).map { formats.getString(it) })
            val db = DbHandler(this)
            // The try/finally closes the handle even when a replace throws; the guide is written
            // only after both live and movies.
            try {
                db.replaceContent("live", liveCategories, live)
                db.replaceContent("movie", movieCategories, movies)
                if (epg != null) db.replaceEpg(epg)
            } finally {
                db.close()
            }
            // Series go to their own database, which is opened only after DbHandler is closed.
            val seriesDb = SeriesDatabase(this)
            try {
                seriesDb.replaceContent(seriesCategories, series)
            } finally {
                seriesDb.close()
            }
            // null tells onImportEnded that the lists were replaced.
            null
        } catch (_: IOException) {
            R.string.import_unreachable
        } catch (_: JSONException) {
            R.string.import_failed
        } catch (_: XmlPullParserException) {
            R.string.import_failed
        }
    }

    /**
     * The update is posted, so it can land slightly after the background work has moved on, but
     * messages keep their order on the main looper.
     */
    private fun showProgress(message: Int) = runOnUiThread { textProgress.setText(message) }

    /**
     * Entries that are not JSON objects are skipped rather than failing the whole list.
     */
    private fun objects(action: String): List<JSONObject> {
        val array = JSONArray(PanelApi.playerApi(this, action))
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
    }

    /**
     * Categories without an id are dropped; a missing name becomes "".
     */
    private fun categories(action: String) = objects(action).mapNotNull {
        Category(it.text("category_id") ?: return@mapNotNull null, it.text("category_name") ?: "")
    }

    /** Live streams usually carry no container extension (the account's output format is used); movies do. */
    private fun streams(action: String, defaultExtension: String) = objects(action).mapNotNull {
        // Streams without stream_id are dropped, while a missing category_id keeps the stream with
        // "" as its category.
        Channel(it.text("stream_id") ?: return@mapNotNull null, it.text("name") ?: "", it.text("stream_icon"),
            it.text("container_extension") ?: defaultExtension, it.number("num"), it.number("tv_archive"),
            it.text("epg_channel_id"), null, it.text("category_id") ?: "")
    }

    /** Panels send null, "" or a missing key alike; all three are null here. Numbers may come as text. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

    /**
     * Goes through text(), so null, "" and a missing key give null; "3.7" becomes 3.7 and then 3
     * because toInt truncates; non-numeric text gives null.
     */
    private fun JSONObject.number(key: String): Int? = text(key)?.toDoubleOrNull()?.toInt()

    /** XMLTV programmes of the given channels; times are "yyyyMMddHHmmss Z" (a missing zone is local time). */
    private fun parseGuide(xml: String, channels: Set<String>): List<EpgEvent> {
        // The zoned pattern is tried first; if that fails, the first 14 characters are read as
        // local time. A value that fails both gives null, and the programme is then dropped.
        val zoned = SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
        val local = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
        fun time(value: String?): Date? = value?.trim()?.let {
            try { zoned.parse(it) } catch (_: ParseException) {
                try { local.parse(it.take(14)) } catch (_: ParseException) { null }
            }
        }

        val events = ArrayList<EpgEvent>()
        val parser = Xml.newPullParser()
        parser.setInput(StringReader(xml))
        // channel is null outside a programme, so title and desc tags found elsewhere are ignored.
        var channel: String? = null
        var start: Date? = null
        var stop: Date? = null
        var title: String? = null
        var description: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                when (parser.name) {
                    "programme" -> {
                        // title and description are reset on every programme start so they cannot
                        // carry over from the previous programme.
                        channel = parser.getAttributeValue(null, "channel")
                        start = time(parser.getAttributeValue(null, "start"))
                        stop = time(parser.getAttributeValue(null, "stop"))
                        title = null
                        description = null
                    }
                    "title" -> if (channel != null) title = parser.nextText()
                    "desc" -> if (channel != null) description = parser.nextText()
                }
            } else if (parser.eventType == XmlPullParser.END_TAG && parser.name == "programme") {
                // A null channel is never in a set of strings, so the !! is only reached with a
                // value.
                if (channel in channels && start != null && stop != null) events.add(EpgEvent(channel!!, title, description, start, stop))
                // Clearing channel marks the end of the programme for the title and desc checks.
                channel = null
            }
        }
        return events
    }

    private fun onImportEnded(error: Int?, justExit: Boolean) {
        // The thread can finish after the user has left the screen; returning here avoids touching
        // views or starting activities then.
        if (isFinishing || isDestroyed) return
        if (error != null) {
            // On failure the spinner goes, the message stays in textProgress and in a toast, and
            // the settings button appears with focus so it can be pressed at once.
            findViewById<View>(R.id.progressImport).visibility = View.GONE
            textProgress.setText(error)
            Toast.makeText(this, error, Toast.LENGTH_LONG).show()
            findViewById<Button>(R.id.btnImportSettings).apply {
                visibility = View.VISIBLE
                requestFocus()
            }
            return
        }
        Toast.makeText(this, R.string.import_done, Toast.LENGTH_SHORT).show()
        if (!justExit) {
            // CLEAR_TOP with SINGLE_TOP reuses a HomeActivity already in the task and clears
            // anything above it, instead of stacking a new one.
            startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
        finish()
    }
}
