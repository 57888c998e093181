package com.zallerio.blackuhdpro.v3api.header

import android.app.Activity
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import com.zallerio.blackuhdpro.v3api.util.StreamUrlBuilder
import com.br.cstecp2p.R

/**
 * The player of the player screens: plays a stream through the platform's MediaPlayer on a surface
 * in the container, with its own controller (rewind, play/pause, fast-forward) over it. The
 * stream is singleUrl, or else the panel's URL of contentUrl (a stream id) for contentType
 * ("live", "movie" or "series") in contentFormat.
 */
class PlayerView {

    interface PlayerViewListener {
        fun onControllerShown()
        fun onControllerHidden()
    }

    /** True while the screen lists live channels. */
    var isChannelMode = false

    /** The player chosen in the settings; every choice plays through MediaPlayer here. */
    var playerType = 0
    var contentUrl: String? = null
    var contentType: String? = null
    var singleUrl: String? = null

    /** The container extension; the account's live format when null. */
    var contentFormat: String? = null

    private lateinit var activity: Activity
    private var container: FrameLayout? = null
    private var surface: SurfaceView? = null
    private var surfaceHolder: SurfaceHolder? = null
    private var controller: View? = null
    private var playPauseButton: ImageButton? = null
    private var message: TextView? = null
    private var mediaPlayer: MediaPlayer? = null
    private var listener: PlayerViewListener? = null
    private var controlsEnabled = true
    private var prepared = false

    /** False once the user paused; true again when a stream is opened. */
    private var playWhenReady = true

    /** True while the screen is paused. */
    private var suspended = false

    fun attach(activity: Activity) {
        this.activity = activity
    }

    fun setContainer(container: FrameLayout) {
        this.container = container
    }

    /** Puts the surface, the message and the controller into the container and makes the player. */
    fun initPlayer() {
        val container = container ?: return
        LayoutInflater.from(activity).inflate(R.layout.player_view, container, true)
        surface = container.findViewById(R.id.playerSurface)
        message = container.findViewById(R.id.playerMessage)
        controller = container.findViewById(R.id.playerController)
        playPauseButton = container.findViewById(R.id.playerPlayPause)
        container.findViewById<View>(R.id.exo_rew).setOnClickListener { rewind() }
        playPauseButton?.setOnClickListener { togglePlayPause() }
        container.findViewById<View>(R.id.exo_ffwd).setOnClickListener { fastForward() }

        surface?.holder?.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceHolder = holder
                mediaPlayer?.setDisplay(holder)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                surfaceHolder = null
                mediaPlayer?.setDisplay(null)
            }
        })

        mediaPlayer = MediaPlayer().apply {
            setOnPreparedListener {
                prepared = true
                if (playWhenReady && !suspended) it.start()
            }
            setOnErrorListener { _, _, _ ->
                prepared = false
                showMessage()
                true
            }
            setOnVideoSizeChangedListener { _, width, height -> fitSurface(width, height) }
        }
    }

    /** Opens the current stream from its start; without a stream it does nothing. */
    fun play() {
        val player = mediaPlayer ?: return
        val url = singleUrl ?: contentUrl?.let {
            StreamUrlBuilder.build(activity, it, contentType ?: "live", contentFormat ?: StreamUrlBuilder.getContentFormat(activity))
        } ?: return
        prepared = false
        playWhenReady = true
        message?.visibility = View.GONE
        updatePlayPause()
        player.reset()
        try {
            player.setDataSource(url)
            surfaceHolder?.let { player.setDisplay(it) }
            player.prepareAsync()
        } catch (e: Exception) {
            // A refused address or a player in a bad state: the screen stays, with the message.
            showMessage()
        }
    }

    fun replay() {
        play()
    }

    /** The screen is paused: playback stops until resume. */
    fun pause() {
        suspended = true
        if (prepared) mediaPlayer?.pause()
    }

    fun resume() {
        suspended = false
        if (prepared && playWhenReady) mediaPlayer?.start()
    }

    fun release() {
        mediaPlayer?.release()
        mediaPlayer = null
        prepared = false
    }

    /** With false (the preview) the controller never shows. */
    fun enableControls(enabled: Boolean) {
        if (!enabled) hideController()
        controlsEnabled = enabled
    }

    fun setControllerListener(listener: PlayerViewListener) {
        this.listener = listener
    }

    fun isControllerVisible(): Boolean = controller?.visibility == View.VISIBLE

    fun hideController() {
        if (!isControllerVisible()) return
        controller?.visibility = View.GONE
        listener?.onControllerHidden()
    }

    fun showController() {
        if (!controlsEnabled || isControllerVisible()) return
        controller?.visibility = View.VISIBLE
        listener?.onControllerShown()
    }

    fun togglePlayPause() {
        playWhenReady = !playWhenReady
        if (prepared && !suspended) {
            if (playWhenReady) mediaPlayer?.start() else mediaPlayer?.pause()
        }
        updatePlayPause()
    }

    fun rewind() {
        seekBy(-SEEK_STEP_MS)
    }

    fun fastForward() {
        seekBy(SEEK_STEP_MS)
    }

    /** Only streams with a length can seek; live streams have none. */
    private fun seekBy(offset: Int) {
        val player = mediaPlayer ?: return
        if (!prepared || player.duration <= 0) return
        player.seekTo((player.currentPosition + offset).coerceIn(0, player.duration))
    }

    private fun updatePlayPause() {
        playPauseButton?.setImageResource(if (playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun showMessage() {
        message?.visibility = View.VISIBLE
    }

    /** Scales the surface to the video's shape, as large as the container allows. */
    private fun fitSurface(width: Int, height: Int) {
        val surface = surface ?: return
        val container = container ?: return
        if (width <= 0 || height <= 0 || container.width <= 0 || container.height <= 0) return
        val scale = minOf(container.width.toFloat() / width, container.height.toFloat() / height)
        surface.layoutParams = surface.layoutParams.apply {
            this.width = (width * scale).toInt()
            this.height = (height * scale).toInt()
        }
    }

    private companion object {
        const val SEEK_STEP_MS = 10_000
    }
}
