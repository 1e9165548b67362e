/*
 * Stores the application context passed to init and shows short toasts with it; show does nothing
 * until init has run.
 */
package com.evnovio.kutil

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast

/**
 * 用 init 时传入的 Application 显示短 Toast
 */
@SuppressLint("StaticFieldLeak")
object ToastUtil {
    private var context: Context? = null

    fun init(context: Context) {
        this.context = context.applicationContext
    }

    fun show(msg: String) {
        context?.let { Toast.makeText(it, msg, Toast.LENGTH_SHORT).show() }
    }
}
