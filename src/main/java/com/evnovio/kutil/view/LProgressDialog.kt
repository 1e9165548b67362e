/*
 * A progress dialog with one message line. It calls dismissed each time it closes, except when it
 * is closed through dismissByUser.
 */
package com.evnovio.kutil.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView

import com.evnovio.kutil.R

class LProgressDialog(context: Context,private val dismissed:()->Unit = {}) :Dialog(context){
    init {
        setContentView(R.layout.dialog_progress)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The listener is set here, on first show, so dismissed runs for back presses and plain
        // dismiss calls.
        setOnDismissListener { dismissed() }
    }

    fun setMessage(stringRes: Int) {
        setMessage(context.getString(stringRes))
    }

    fun setMessage(string: String) {
        findViewById<TextView>(R.id.dialog_progress_tvMessage)?.text = string
    }

    fun dismissByUser(){
        // Clearing the listener before dismiss skips dismissed for this close only; setting it
        // again afterwards restores it for later showings.
        setOnDismissListener(null)
        dismiss()
        setOnDismissListener { dismissed() }
    }
}
