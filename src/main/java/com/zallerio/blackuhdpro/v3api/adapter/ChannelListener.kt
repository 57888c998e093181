package com.zallerio.blackuhdpro.v3api.adapter

import com.zallerio.blackuhdpro.data.Channel

/**
 * onChannelSelected: a channel row was picked (the preview shows it); onChannelClicked: a channel
 * is to be played (the grid's click, the list's second click on the focused row).
 */
interface ChannelListener {
    fun onChannelClicked(channel: Channel)
    fun onChannelSelected(channel: Channel) {}
    fun onChannelFocused(channel: Channel) {}
}
