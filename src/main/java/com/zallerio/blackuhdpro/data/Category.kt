package com.zallerio.blackuhdpro.data

/**
 * A live, movie or series category. locked is 1 when parental control locked it, 0 otherwise.
 */
class Category(val liveStreamCategoryID: String, val liveStreamCategoryName: String, var locked: Int = 0)
