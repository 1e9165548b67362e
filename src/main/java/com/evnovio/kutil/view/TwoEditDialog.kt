/*
 * A styled dialog with a title and two text fields. OK passes the current text of both fields to
 * mOkClickInvoke, and Cancel runs mCancelClickInvoke. Neither button closes the dialog, so the
 * callbacks must dismiss it. The views are set up in onCreate, so title and isCancelOnTouch are
 * read only once, at first show.
 */
package com.evnovio.kutil.view

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView

import com.evnovio.kutil.R

class TwoEditDialog(context: Context, var title:String, defultOkClickInvoke: (first:String, second:String) -> Unit, defultCancelClickInvoker: () -> Unit, private var isCancelOnTouch:Boolean) :Dialog(context,R.style.yangke_dialog){
    /**
     * Read at click time, so a handler replaced after the dialog is shown still takes effect.
     */
    var mOkClickInvoke = defultOkClickInvoke

    var mCancelClickInvoke = defultCancelClickInvoker
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_edit_double)
        setCanceledOnTouchOutside(isCancelOnTouch)
        findViewById<TextView>(R.id.dialogTitle).apply {
            text = title
        }
        findViewById<TextView>(R.id.tvCancel).apply {
            setOnClickListener {
                mCancelClickInvoke()
            }
        }
        findViewById<TextView>(R.id.tvOK).apply {
            setOnClickListener {
                // Both fields are read when OK is clicked, giving what the user typed, in
                // first-then-second order.
                mOkClickInvoke(this@TwoEditDialog.findViewById<EditText>(R.id.evFirstEditName).text.toString(),this@TwoEditDialog.findViewById<EditText>(R.id.evSecondEditName).text.toString())
            }
        }

    }
}
