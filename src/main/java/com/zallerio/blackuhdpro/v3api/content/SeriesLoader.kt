package com.zallerio.blackuhdpro.v3api.content

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads a series' detail, seasons and episodes (get_series_info) off the main thread, starting at
 * construction. The callback runs on the main thread, with null when the panel could not be read.
 */
class SeriesLoader(context: Context, id: String, private val callback: SeriesLoadCallback) {

    interface SeriesLoadCallback {
        fun onSeriesLoaded(detail: SeriesDetail?)
    }

    private var cancelled = false

    init {
        fetchInBackground(context.applicationContext, "get_series_info", "series_id" to id, ::parse) {
            if (!cancelled) callback.onSeriesLoaded(it)
        }
    }

    /** Drops the pending answer. */
    fun cancel() {
        cancelled = true
    }

    private fun parse(root: JSONObject): SeriesDetail {
        val seasons = root.optJSONArray("seasons")?.objects()?.map {
            Season(it.getInt("season_number"), it.text("name"), it.text("cover"), it.text("overview"))
        }
        val episodes = root.optJSONObject("episodes")?.let { bySeason ->
            HashMap<Int, List<Episode>>().apply {
                for (season in bySeason.keys()) {
                    put(season.toInt(), bySeason.getJSONArray(season).objects().map {
                        Episode(it.text("id"), it.text("title"), it.text("container_extension"))
                    })
                }
            }
        }
        return SeriesDetail(root.optObject("info")?.toInfo("cover", null), seasons, episodes)
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }
}
