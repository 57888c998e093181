/*
 * Measures download and upload speed and shows both results in Mbps. onCreate starts a background
 * task that opens one socket per direction with URLs read from preferences. Each socket reports to
 * its own inner listener, which writes progress and the final rate into its TextView on the UI
 * thread. Both listeners call finishTest on completion or error, and the shared finishedCount lets
 * the screen switch to its done state only after the second call. Pausing or destroying the
 * activity cancels the task.
 */
package com.zallerio.blackuhdpro.v3api.activities.settings

import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.TextView
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.br.cstecp2p.R
import com.github.ybq.android.spinkit.SpinKitView
import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import java.math.BigDecimal

class SpeedTestActivity : AppCompatActivity() {

    /**
     * Incremented only from runOnUiThread blocks, so both listeners update it on the main thread.
     */
    private var finishedCount = 0
    private val downloadListener = DownloadListener()
    private val uploadListener = UploadListener()
    private var speedTestTask : SpeedTestTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_speed_test)
        speedTestTask = SpeedTestTask(downloadListener, uploadListener, PreferenceHelper.getSpeedTestDownloadUrl(this), PreferenceHelper.getSpeedTestUploadUrl(this))
        speedTestTask?.execute()
    }

    /**
     * Converts bits per second to megabits with two decimals; for example, 12345678 gives 12.35,
     * with the decimal separator taken from the default locale. Any exception during conversion
     * yields "0".
     */
    private fun formatMbps(bits: BigDecimal): String {
        return try {
            String.format("%.2f", bits.toString().toDouble() / 1000000)
        } catch (e: Exception) {
            "0"
        }
    }

    private fun finishTest() {
        // Once both tests have ended, cut each result at its first space
        if (++finishedCount >= 2) {
            val downValue = findViewById<TextView>(ViewIds.resultDownload).text
            if (downValue.isNotEmpty() && downValue.contains(" ")) {
                // On completion the text reads "12.35Mbps - Done" and becomes "12.35Mbps". After
                // an error following progress it reads "12.35MbpsMbps - Done", and the replace
                // collapses the doubled unit.
                findViewById<TextView>(ViewIds.resultDownload).text = downValue.subSequence(0, downValue.indexOf(" ")).toString().replace("MbpsMbps", "Mbps")
            }
            val upValue = findViewById<TextView>(ViewIds.resultUpload).text
            if (upValue.isNotEmpty() && upValue.contains(" ")) {
                findViewById<TextView>(ViewIds.resultUpload).text = upValue.subSequence(0, upValue.indexOf(" ")).toString().replace("MbpsMbps", "Mbps")
            }
            findViewById<SpinKitView>(ViewIds.progress).visibility = View.GONE
            findViewById<TextView>(ViewIds.titleSpeed).text = "Done"
        }
    }

    private inner class DownloadListener : ISpeedTestListener {
        override fun onError(speedTestError: SpeedTestError?, error: String?) {
            runOnUiThread {
                // Appends the suffix to whatever the last progress update showed, which is where
                // the doubled unit that finishTest removes comes from.
                findViewById<TextView>(ViewIds.resultDownload).text = "${findViewById<TextView>(ViewIds.resultDownload).text}Mbps - Done"
                finishTest()
            }
        }

        override fun onCompletion(report: SpeedTestReport?) {
            runOnUiThread {
                // Writes the final rate first, then appends the unit and the "- Done" suffix that
                // finishTest later trims.
                findViewById<TextView>(ViewIds.resultDownload).text = formatMbps(report!!.transferRateBit)
                findViewById<TextView>(ViewIds.resultDownload).text = "${findViewById<TextView>(ViewIds.resultDownload).text}Mbps - Done"
                finishTest()
            }
        }

        override fun onProgress(speed: Float, report: SpeedTestReport?) {
            runOnUiThread {
                findViewById<TextView>(ViewIds.resultDownload).text = "${formatMbps(report!!.transferRateBit)}Mbps"
            }
        }
    }

    private inner class UploadListener : ISpeedTestListener {
        override fun onError(speedTestError: SpeedTestError?, error: String?) {
            runOnUiThread {
                findViewById<TextView>(ViewIds.resultUpload).text = "${findViewById<TextView>(ViewIds.resultUpload).text}Mbps - Done"
                finishTest()
            }
        }

        override fun onCompletion(report: SpeedTestReport?) {
            runOnUiThread {
                findViewById<TextView>(ViewIds.resultUpload).text = formatMbps(report!!.transferRateBit)
                findViewById<TextView>(ViewIds.resultUpload).text = "${findViewById<TextView>(ViewIds.resultUpload).text}Mbps - Done"
                finishTest()
            }
        }

        override fun onProgress(speed: Float, report: SpeedTestReport?) {
            runOnUiThread {
                findViewById<TextView>(ViewIds.resultUpload).text = "${formatMbps(report!!.transferRateBit)}Mbps"
            }
        }
    }

    override fun onDestroy() {
        // Cancels with interruption on destroy as well as on pause; onCreate is the only place a
        // task starts, so a paused test is not restarted on resume.
        speedTestTask?.cancel(true)
        super.onDestroy()
    }

    override fun onPause() {
        speedTestTask?.cancel(true)
        super.onPause()
    }

    /**
     * Nested, not inner, so it holds the activity only through the listeners it is given.
     */
    private class SpeedTestTask(private val downloadListener: ISpeedTestListener, private val uploadListener: ISpeedTestListener,
                                private val downloadUrl: String, private val uploadUrl: String) : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            // Each test uses its own SpeedTestSocket bound to its own listener.
            SpeedTestSocket().run {
                addSpeedTestListener(downloadListener)
                startDownload(downloadUrl)
            }
            SpeedTestSocket().run {
                addSpeedTestListener(uploadListener)
                // Passes 1000000 as the size of the upload.
                startUpload(uploadUrl, 1000000)
            }
            return null
        }
    }
}
