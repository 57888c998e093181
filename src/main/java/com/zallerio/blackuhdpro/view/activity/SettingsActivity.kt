package com.zallerio.blackuhdpro.view.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Toast
import com.br.cstecp2p.R
import com.zallerio.blackuhdpro.v3api.activities.settings.ParentalControl
import com.zallerio.blackuhdpro.v3api.activities.settings.SpeedTestActivity
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper

/**
 * The account (server address, user name, password), the player, the hour format and the speed test
 * addresses. The player and the hour format are kept as soon as they are chosen; the fields with Save.
 */
class SettingsActivity : AppCompatActivity() {

    private lateinit var fieldServer: EditText
    private lateinit var fieldUsername: EditText
    private lateinit var fieldPassword: EditText
    private lateinit var fieldSpeedDownload: EditText
    private lateinit var fieldSpeedUpload: EditText

    /** Radio button to the label stored under "selectedPlayer", which BasePlayerActivity and PlayerLauncher read. */
    private val players = mapOf(R.id.radioVlc to R.string.vlc_player, R.id.radioMx to R.string.mx_player, R.id.radioExo to R.string.exo_player)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        fieldServer = findViewById(R.id.fieldServer)
        fieldUsername = findViewById(R.id.fieldUsername)
        fieldPassword = findViewById(R.id.fieldPassword)
        fieldSpeedDownload = findViewById(R.id.fieldSpeedDownload)
        fieldSpeedUpload = findViewById(R.id.fieldSpeedUpload)

        fieldServer.setText(PreferenceHelper.getServer(this))
        fieldUsername.setText(PreferenceHelper.getUsername(this))
        fieldPassword.setText(PreferenceHelper.getAccountPassword(this))
        fieldSpeedDownload.setText(PreferenceHelper.getSpeedTestDownloadUrl(this))
        fieldSpeedUpload.setText(PreferenceHelper.getSpeedTestUploadUrl(this))

        // The readers take a missing value as VLC and any other label than VLC or MX as Exo.
        val playerPrefs = getSharedPreferences("selectedPlayer", Context.MODE_PRIVATE)
        val player = playerPrefs.getString("selectedPlayer", getString(R.string.vlc_player))
        findViewById<RadioButton>(players.entries.firstOrNull { getString(it.value) == player }?.key ?: R.id.radioExo).isChecked = true
        findViewById<RadioGroup>(R.id.groupPlayer).setOnCheckedChangeListener { _, checkedId ->
            players[checkedId]?.let { playerPrefs.edit().putString("selectedPlayer", getString(it)).apply() }
        }

        val is12Hours = PreferenceHelper.getTimeFormat(this) == "hh"
        findViewById<RadioButton>(if (is12Hours) R.id.radioTime12 else R.id.radioTime24).isChecked = true
        findViewById<RadioGroup>(R.id.groupTimeFormat).setOnCheckedChangeListener { _, checkedId ->
            PreferenceHelper.setTimeFormat(this, if (checkedId == R.id.radioTime12) "hh" else "HH")
        }

        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
        findViewById<Button>(R.id.btnParentalControl).setOnClickListener {
            startActivity(Intent(this, ParentalControl::class.java))
        }
        findViewById<Button>(R.id.btnSpeedTest).setOnClickListener {
            startActivity(Intent(this, SpeedTestActivity::class.java))
        }
        fieldServer.requestFocus()
    }

    /** Refuses an empty server address or user name and then keeps nothing. */
    private fun save() {
        var server = fieldServer.text.toString().trim().trimEnd('/')
        val username = fieldUsername.text.toString().trim()
        val password = fieldPassword.text.toString()
        if (server.isEmpty() || username.isEmpty()) {
            Toast.makeText(this, R.string.settings_account_missing, Toast.LENGTH_LONG).show()
            return
        }
        if (!server.contains("://")) server = "http://$server"
        fieldServer.setText(server)
        PreferenceHelper.saveAccount(this, server, username, password)

        // A blank address keeps the one saved before.
        val download = fieldSpeedDownload.text.toString().trim().ifEmpty { PreferenceHelper.getSpeedTestDownloadUrl(this) }
        val upload = fieldSpeedUpload.text.toString().trim().ifEmpty { PreferenceHelper.getSpeedTestUploadUrl(this) }
        PreferenceHelper.saveSpeedTestUrls(this, download, upload)
        fieldSpeedDownload.setText(download)
        fieldSpeedUpload.setText(upload)

        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
    }
}
