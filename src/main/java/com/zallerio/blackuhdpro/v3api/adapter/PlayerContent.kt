package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.data.Channel

/**
 * One row of the player's list: a channel, a movie or an episode. streamId and containerExtension
 * are what the player plays; channel is set for live rows only.
 */
class PlayerContent(val icon: String?, val name: String, val streamId: String, val containerExtension: String,
                    val num: Int = -1, val tvArchive: Int = -1, val epgChannelId: String = "", val description: String = "",
                    val channel: Channel? = null)
