package com.zallerio.blackuhdpro.v3api.adapter

/** Told when a row of the player's list is clicked: a new row, or the one already selected. */
interface ContentListener {
    fun onPlayerContentSelected(position: Int, playerContent: PlayerContent)
    fun onPlayerContentSelectedAgain(position: Int, playerContent: PlayerContent)
}
