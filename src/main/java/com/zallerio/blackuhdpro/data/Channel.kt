package com.zallerio.blackuhdpro.data

/**
 * A live channel or a movie as the panel lists it. uniqueId is its row id in DbHandler.
 */
class Channel(
    val streamId: String,
    val name: String,
    val streamIcon: String?,
    val containerExtension: String,
    val num: Int?,
    val tvArchive: Int?,
    val epgChannelId: String?,
    val description: String?,
    val categoryId: String,
    val uniqueId: Int = 0,
    private var favourite: Int = 0
) {
    fun isFavourite(): Boolean = favourite == 1

    /** 1 marks a favourite, 0 clears it. */
    fun setFavourite(favourite: Int) {
        this.favourite = favourite
    }
}
