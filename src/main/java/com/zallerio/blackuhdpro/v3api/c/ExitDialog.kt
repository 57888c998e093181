/*
 * Asks the user to confirm leaving and reports a confirmation to the host, which must implement
 * OnExitListener. Exit only calls the listener and leaves dismissing to the host, while Cancel
 * just dismisses; once the dialog shows, focus moves to Exit.
 */
package com.zallerio.blackuhdpro.v3api.c

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.br.cstecp2p.R

class ExitDialog : DialogFragment() {

    private var listener: OnExitListener? = null

    interface OnExitListener {
        fun onExitConfirmed()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Replaced on every attach; the cast throws unless the host implements OnExitListener.
        this.listener = context as OnExitListener
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!

        val view = context.layoutInflater.inflate(R.layout.layout_dialog_exit, null)

        view.findViewById<Button>(ViewIds.deExit).setOnClickListener {
            listener?.onExitConfirmed()
        }

        view.findViewById<Button>(ViewIds.deCancel).setOnClickListener {
            dismiss()
        }

        // The dialog holds the view, so the fragment never calls onViewCreated: it runs once the
        // dialog is shown.
        return AlertDialog.Builder(context).setView(view).create().apply { setOnShowListener { onViewCreated(view, savedInstanceState) } }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus starts on Exit, so a single confirm press on a keypad or remote chooses to leave.
        val btnExit = view.findViewById<Button>(ViewIds.deExit)
        btnExit?.requestFocus()
    }
}
