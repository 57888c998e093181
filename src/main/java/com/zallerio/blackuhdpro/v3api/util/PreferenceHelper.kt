package com.zallerio.blackuhdpro.v3api.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's settings: the parental password, the last live selection, the hour format, the panel
 * account with its output formats, and the speed test addresses.
 */
object PreferenceHelper {

    private const val DEFAULT_DOWNLOAD_URL = "http://ipv4.ikoula.testdebit.info/1M.iso"
    private const val DEFAULT_UPLOAD_URL = "http://ipv4.ikoula.testdebit.info/"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /** Null while no parental password was created. */
    fun getPassword(context: Context): String? = prefs(context).getString("parentalPassword", null)

    fun setPassword(context: Context, password: String) {
        prefs(context).edit().putString("parentalPassword", password).apply()
    }

    /** [category position, channel position] of the last live selection; [0, 0] when none. */
    fun getLastValues(context: Context): Array<Int> =
        arrayOf(prefs(context).getInt("lastCategory", 0), prefs(context).getInt("lastChannel", 0))

    fun saveLastValues(context: Context, categoryIndex: Int, position: Int) {
        prefs(context).edit().putInt("lastCategory", categoryIndex).putInt("lastChannel", position).apply()
    }

    /** The hour pattern, "HH" (24 hours, the default) or "hh". */
    fun getTimeFormat(context: Context): String = prefs(context).getString("timeFormat", null) ?: "HH"

    fun setTimeFormat(context: Context, format: String) {
        prefs(context).edit().putString("timeFormat", format).apply()
    }

    fun getServer(context: Context): String? = prefs(context).getString("server", null)

    fun getUsername(context: Context): String? = prefs(context).getString("username", null)

    fun getAccountPassword(context: Context): String? = prefs(context).getString("accountPassword", null)

    fun saveAccount(context: Context, server: String, username: String, password: String) {
        prefs(context).edit().putString("server", server).putString("username", username)
            .putString("accountPassword", password).apply()
    }

    /** The output formats the panel allows this account, in its order. */
    fun getOutputFormats(context: Context): List<String> =
        prefs(context).getString("outputFormats", null)?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

    fun saveOutputFormats(context: Context, formats: List<String>) {
        prefs(context).edit().putString("outputFormats", formats.joinToString(",")).apply()
    }

    fun getSpeedTestDownloadUrl(context: Context): String =
        prefs(context).getString("speedTestDownloadUrl", null) ?: DEFAULT_DOWNLOAD_URL

    fun getSpeedTestUploadUrl(context: Context): String =
        prefs(context).getString("speedTestUploadUrl", null) ?: DEFAULT_UPLOAD_URL

    fun saveSpeedTestUrls(context: Context, downloadUrl: String, uploadUrl: String) {
        prefs(context).edit().putString("speedTestDownloadUrl", downloadUrl).putString("speedTestUploadUrl", uploadUrl).apply()
    }
}
