/*
 * Holds a movie's info and stream; either may be null.
 */
package com.zallerio.blackuhdpro.v3api.content

class MovieDetail(val movieInfo: MovieInfo?, val streamInfo: StreamInfo?)
