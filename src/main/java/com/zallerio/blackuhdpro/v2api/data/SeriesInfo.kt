package com.zallerio.blackuhdpro.v2api.data

/**
 * A series as the panel lists it. uniqueId is its row id in SeriesDatabase.
 */
class SeriesInfo(val seriesId: Int, val name: String, val cover: String?, val categoryId: String, val uniqueId: Int = 0)
