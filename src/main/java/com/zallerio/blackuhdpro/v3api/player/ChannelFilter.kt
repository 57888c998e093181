package com.zallerio.blackuhdpro.v3api.player

import com.zallerio.blackuhdpro.data.Category
import com.zallerio.blackuhdpro.data.Channel

object ChannelFilter {

    /**
     * A channel is blocked when its category is not among the unlocked categories listed, as for a
     * channel of a locked category reached through Favourites.
     */
    fun isBlocked(channel: Channel, categories: List<Category>): Boolean =
        categories.none { it.liveStreamCategoryID == channel.categoryId && it.locked == 0 }
}
