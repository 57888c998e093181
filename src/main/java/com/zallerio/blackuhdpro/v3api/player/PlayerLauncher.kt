package com.zallerio.blackuhdpro.v3api.player

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.br.cstecp2p.R

object PlayerLauncher {

    /**
     * Opens the stream in MX Player when it is the selected player.
     * Returns true if MX Player is selected (even if it could not be launched), false otherwise.
     */
    fun playInMxPlayer(context: Context, url: String): Boolean {
        val sp = context.getSharedPreferences("selectedPlayer", Context.MODE_PRIVATE)
        // With no stored choice the VLC label is the default, so MX Player is used only when
        // explicitly saved.
        val selectedPlayer = sp.getString("selectedPlayer", context.getString(R.string.vlc_player))
        return if (selectedPlayer == context.resources.getString(R.string.mx_player)) {
            try {
                val intent = Intent()
                // An explicit component throws ActivityNotFoundException when MX Player is absent.
                intent.setClassName(
                    "com.mxtech.videoplayer.ad",
                    "com.mxtech.videoplayer.ad.ActivityScreen"
                )
                intent.putExtra("package", context.packageName)
                // setDataAndType is needed because setData alone clears the type. The MIME type
                // marks the URL as an HLS playlist.
                intent.setDataAndType(Uri.parse(url), "application/x-mpegURL")
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(
                    context,
                    "MXPlayer is not intalled in your device.",
                    Toast.LENGTH_SHORT
                ).show()
            }
            // Still true after a failed launch.
            true
        } else {
            false
        }
    }
}
