package com.zallerio.blackuhdpro.v3api.content

/** episodes maps a Season.seasonNumber to that season's episodes. */
class SeriesDetail(val seriesInfo: SeriesInfo?, val seasons: List<Season>?, val episodes: HashMap<Int, List<Episode>>?)
