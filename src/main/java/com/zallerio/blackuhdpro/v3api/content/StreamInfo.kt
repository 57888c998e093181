package com.zallerio.blackuhdpro.v3api.content

/** Where a movie plays: its stream id and its container extension as format. */
class StreamInfo(val streamId: String?, val format: String?)
