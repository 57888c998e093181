/*
 * Asks for the stored password before unlocking and notifies a listener on a match. The listener
 * may be set by the caller before attaching; otherwise onAttach takes it from the host context,
 * and onCreateDialog reads the password once and wires the two buttons.
 */
package com.zallerio.blackuhdpro.v3api.c

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.br.cstecp2p.R

class ChannelBlockedDialog : DialogFragment() {
    var listener: OnChannelBlockedListener? = null

    interface OnChannelBlockedListener {
        fun onUnlocked()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A listener set before attaching is kept; otherwise the host must implement the interface
        // or the cast throws.
        if (this.listener == null) {
            this.listener = context as OnChannelBlockedListener
        }
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!

        val view = context.layoutInflater.inflate(R.layout.clienttv_dialog_channel_blocked, null)

        val password = PreferenceHelper.getPassword(context)

        view.findViewById<Button>(ViewIds.cancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<Button>(ViewIds.action).setOnClickListener {
            val enteredPassword = view.findViewById<EditText>(ViewIds.password).text.toString()
            // Compared as typed, without trimming; a wrong entry leaves the dialog open, and a
            // match dismisses it before notifying.
            if (enteredPassword == password) {
                dismiss()
                listener?.onUnlocked()
            } else {
                Toast.makeText(activity!!, "Wrong password", Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<EditText>(ViewIds.password).requestFocus()

        return AlertDialog.Builder(context).setView(view).create()
    }
}
