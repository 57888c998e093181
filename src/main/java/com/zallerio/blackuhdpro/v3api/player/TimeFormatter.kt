package com.zallerio.blackuhdpro.v3api.player

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The top bar's clock: the time and the date of now. */
object TimeFormatter {

    fun getTime(): CharSequence = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())

    fun getDate(): CharSequence = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault()).format(Date())
}
