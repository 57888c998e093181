package com.zallerio.blackuhdpro.v3api.content

/** seasonNumber is the key of the season's episodes in SeriesDetail.episodes. */
class Season(val seasonNumber: Int, val name: String?, val cover: String?, val overview: String?)
