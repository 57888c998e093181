package com.zallerio.blackuhdpro.v3api.content

/**
 * The panel's description of a movie or a series (the "info" object of get_vod_info and
 * get_series_info). rating is the panel's value as given, description its plot.
 */
class MovieInfo(val image: String?, val title: String?, val directedBy: String?, val genre: String?, val cast: String?,
                val releaseDate: String?, val rating: Float?, val description: String?, val trailer: String?)
