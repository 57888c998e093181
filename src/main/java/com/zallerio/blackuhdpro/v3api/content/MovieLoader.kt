package com.zallerio.blackuhdpro.v3api.content

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zallerio.blackuhdpro.v3api.util.PanelApi
import org.json.JSONObject
import org.json.JSONTokener
import kotlin.concurrent.thread

/**
 * Loads a movie's detail (get_vod_info) off the main thread, starting at construction. The
 * callback runs on the main thread, with null when the panel could not be read.
 */
class MovieLoader(context: Context, id: String, private val callback: MovieLoadCallback) {

    interface MovieLoadCallback {
        fun onMovieLoaded(detail: MovieDetail?)

        /** The panel answered but knows no such movie; onMovieLoaded follows with an empty detail. */
        fun onNoContent() {}
    }

    private val context = context.applicationContext

    /** Numbers the loads; an answer is delivered only while its load is the latest one. */
    private var request = 0

    init {
        load(id)
    }

    /** Loads another movie. The answer of an earlier load is dropped. */
    fun load(id: String) {
        val current = ++request
        fetchInBackground(context, "get_vod_info", "vod_id" to id, ::parse) { detail ->
            if (current != request) return@fetchInBackground
            if (detail != null && detail.movieInfo == null && detail.streamInfo == null) callback.onNoContent()
            callback.onMovieLoaded(detail)
        }
    }

    /** Drops the answer of the pending load. */
    fun cancel() {
        request++
    }

    private fun parse(root: JSONObject): MovieDetail {
        val data = root.optObject("movie_data")
        return MovieDetail(root.optObject("info")?.toInfo("movie_image", data?.text("name")),
            data?.let { StreamInfo(it.text("stream_id"), it.text("container_extension")) })
    }
}

/**
 * Asks player_api.php for action with param off the main thread and hands parse's result to
 * onMain on the main thread; null when the request or the parsing failed.
 */
internal fun <T> fetchInBackground(context: Context, action: String, param: Pair<String, String>,
                                   parse: (JSONObject) -> T, onMain: (T?) -> Unit) {
    val main = Handler(Looper.getMainLooper())
    thread(isDaemon = true) {
        val result = try {
            // Panels answer an unknown id with an empty array instead of an object.
            parse(JSONTokener(PanelApi.playerApi(context, action, param)).nextValue() as? JSONObject ?: JSONObject())
        } catch (e: Exception) {
            null
        }
        main.post { onMain(result) }
    }
}

/** The field as text; a missing, JSON null or empty field gives null. */
internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

/** A non-empty object under key; panels send an empty array or object when they have none. */
internal fun JSONObject.optObject(key: String): JSONObject? = optJSONObject(key)?.takeIf { it.length() > 0 }

/**
 * The "info" object of get_vod_info and get_series_info; imageKey names its picture field. Panels
 * give the trailer as a YouTube video id, which becomes its watch address.
 */
internal fun JSONObject.toInfo(imageKey: String, defaultTitle: String?) = MovieInfo(text(imageKey), text("name") ?: defaultTitle,
    text("director"), text("genre"), text("cast"), text("releasedate"), text("rating")?.toFloatOrNull(), text("plot"),
    text("youtube_trailer")?.let { if (it.contains("://")) it else "https://www.youtube.com/watch?v=$it" })
