package com.zallerio.blackuhdpro.v3api.content

/** id is the episode's stream id, containerExtension the format it plays in. */
class Episode(val id: String?, val title: String?, val containerExtension: String?)
