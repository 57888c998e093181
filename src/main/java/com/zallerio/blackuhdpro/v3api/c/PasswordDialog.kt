/*
 * Either creates the app password or checks an entry against the stored one, depending on whether
 * PreferenceHelper holds a password when the dialog is built. onCreateDialog sets up the texts and
 * the single action button for the chosen mode, and a successful action records the accepted text
 * in the password field before dismissing. Each dismissal runs onDismiss, which reports
 * onPasswordSet if that field was filled and onCancelled otherwise, so the listener hears one
 * outcome per dismissal.
 */
package com.zallerio.blackuhdpro.v3api.c

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.zallerio.blackuhdpro.R.id as ViewIds
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import com.br.cstecp2p.R

class PasswordDialog : DialogFragment() {

    var listener: OnPasswordListener? = null
        private set

    /**
     * Null until the action succeeds; onDismiss uses it to tell a confirmed entry from a cancel.
     */
    private var password: String? = null

    interface OnPasswordListener {
        fun onPasswordSet(password: String)
        fun onCancelled()
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        this.listener = context as OnPasswordListener
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val context = activity!!

        val view = context.layoutInflater.inflate(R.layout.v3_layout_dialog_password, null)

        val title = view.findViewById<TextView>(ViewIds.dialogPasswordTitle)
        val newPassword = view.findViewById<EditText>(ViewIds.fieldNewPassword)
        val repeatPassword = view.findViewById<EditText>(ViewIds.fieldRepeatPassword)
        val actionButton = view.findViewById<Button>(ViewIds.btnDialogActionPassword)
        val cancelButton = view.findViewById<Button>(ViewIds.btnDialogActionCancel)

        // This local shadows the password field, so the checks below compare against the stored
        // value while the field only records success.
        val password = PreferenceHelper.getPassword(context)
        if (password == null) {
            title.setText(R.string.pc_password_new_msg)
            newPassword.setHint(R.string.pc_new_passsword)
            actionButton.setText(R.string.pc_create_password)
        } else {
            title.setText(R.string.pc_title)
            newPassword.setHint(R.string.pc_password_enter_password)
            // With only one field shown, moving down from it goes straight to the action button.
            newPassword.setNextFocusDownId(R.id.btnDialogActionPassword)
            repeatPassword.visibility = View.GONE
            actionButton.setText(R.string.pc_log_in)
        }

        actionButton.setOnClickListener {

            if (password == null) {
                val newPass = newPassword.text.toString().trim()
                val repeatPass = repeatPassword.text.toString().trim()
                // Both entries are trimmed first, so " abc " and "abc" count as equal and are
                // saved as "abc"; blank entries are refused.
                if (newPass.isNotEmpty() && repeatPass.isNotEmpty() && newPass == repeatPass) {
                    PreferenceHelper.setPassword(activity!!, newPass)
                    this.password = newPass
                    dismiss()
                } else {
                    Toast.makeText(
                        activity!!, R.string.pc_password_update_error, Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                val newPass = newPassword.text.toString().trim()
                // The trimmed entry must equal the stored value; nothing is saved in this mode.
                if (newPass.isNotEmpty() && newPass == password) {
                    this.password = newPass
                    dismiss()
                } else {
                    Toast.makeText(
                        activity!!, R.string.pc_password_update_error_2, Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        cancelButton.setOnClickListener {
            dismiss()
        }

        return AlertDialog.Builder(context).setView(view).create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        if (password == null) {
            listener?.onCancelled()
        } else {
            listener?.onPasswordSet(this.password!!)
        }
    }
}
