package com.zallerio.blackuhdpro.v3api.content

/** A series is described by the same fields as a movie. */
typealias SeriesInfo = MovieInfo
