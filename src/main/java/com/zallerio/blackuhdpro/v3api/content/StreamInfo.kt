package com.zallerio.blackuhdpro.v3api.content

/** Where a movie plays: url is its stream id, format its container extension. */
class StreamInfo(val url: String?, val format: String?)
