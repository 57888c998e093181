package com.zallerio.blackuhdpro.view.utility.epg.domain

import java.util.Date

/**
 * One programme of the guide, for the channel whose epg id is channelId.
 */
class EpgEvent(val channelId: String, val title: String?, val description: String?, val start: Date, val end: Date)
