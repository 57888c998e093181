/*
 * Builds a GET request on the saved server address, with the account's username and password first
 * and the caller's parameters after, and returns the whole body as text. Any failure reaches the
 * caller as an exception, which fetchInBackground turns into a null result.
 */
package com.zallerio.blackuhdpro.v3api.util

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Reads the account's panel: player_api.php (JSON) and xmltv.php (the guide).
 */
object PanelApi {

    /** The body of player_api.php with the account, the action and its parameters. */
    fun playerApi(context: Context, action: String? = null, vararg params: Pair<String, String>): String {
        val query = ArrayList<Pair<String, String>>()
        // With no action, the query holds only the account and params.
        if (action != null) query.add("action" to action)
        query.addAll(params)
        return get(context, "player_api.php", query)
    }

    fun xmltv(context: Context): String = get(context, "xmltv.php", emptyList())

    private fun get(context: Context, path: String, params: List<Pair<String, String>>): String {
        val server = PreferenceHelper.getServer(context)?.trimEnd('/')
        // A missing or empty server fails before any connection is opened.
        if (server.isNullOrEmpty()) throw IOException("No server address")
        // Only values are URL-encoded and keys go as given, so a password "a&b" is sent as
        // "a%26b".
        val query = (listOf("username" to PreferenceHelper.getUsername(context).orEmpty(),
            "password" to PreferenceHelper.getAccountPassword(context).orEmpty()) + params)
            .joinToString("&") { "${it.first}=${URLEncoder.encode(it.second, "UTF-8")}" }
        val connection = URL("$server/$path?$query").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Any status other than 200 throws before the body is read.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} from $path")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect()
        }
    }
}
