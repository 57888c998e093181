package com.zallerio.blackuhdpro.v3api.util

import android.content.Context

/**
 * Stream addresses on the account's panel: {server}/{live|movie|series}/{user}/{password}/{id}.{format}.
 */
object StreamUrlBuilder {

    fun build(context: Context, streamId: String, type: String, format: String): String {
        val server = PreferenceHelper.getServer(context).orEmpty().trimEnd('/')
        val user = PreferenceHelper.getUsername(context).orEmpty()
        val password = PreferenceHelper.getAccountPassword(context).orEmpty()
        return "$server/$type/$user/$password/$streamId.$format"
    }

    /** The live format: the account's first allowed output format, "ts" when none. */
    fun getContentFormat(context: Context): String = PreferenceHelper.getOutputFormats(context).firstOrNull() ?: "ts"
}
