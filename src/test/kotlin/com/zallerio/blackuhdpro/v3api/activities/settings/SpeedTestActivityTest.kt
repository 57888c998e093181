/*
 * Runs the speed test screen against the stub panel's download file and upload endpoint and checks
 * that it finishes and shows both speeds as a number with two decimals followed by Mbps. The URLs
 * are stored before the activity is built, and the test polls until the title reads "Done".
 */
package com.zallerio.blackuhdpro.v3api.activities.settings

import android.os.Looper
import android.widget.TextView
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.stubs.PanelServer
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpeedTestActivityTest {

    @Test
    fun showsDownloadAndUploadSpeeds() {
        val server = PanelServer()
        val base = server.start()
        try {
            PreferenceHelper.saveSpeedTestUrls(RuntimeEnvironment.getApplication(), "$base/speedtest/1M.bin", "$base/speedtest/upload")
            val activity = Robolectric.buildActivity(SpeedTestActivity::class.java).setup().get()
            val title = activity.findViewById<TextView>(R.id.titleSpeed)
            // Polls up to 20 seconds; sleeping lets the transfers progress and idling runs the UI
            // updates they post.
            val end = System.currentTimeMillis() + 20_000
            while (title.text.toString() != "Done" && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }

            assertEquals("Done", title.text.toString())
            // Accepts either decimal separator, so "12.34Mbps" and "12,34Mbps" both match.
            val figure = Regex("\\d+[.,]\\d{2}Mbps")
            for (id in listOf(R.id.resultDownload, R.id.resultUpload)) {
                val text = activity.findViewById<TextView>(id).text.toString()
                assertTrue(text, figure.matches(text))
            }
        } finally {
            server.stop()
        }
    }
}
