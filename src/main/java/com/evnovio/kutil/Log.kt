package com.evnovio.kutil

import android.util.Log

/**
 * 以 tag 输出一条 info 日志
 */
fun log(msg: Any?, tag: String = "kutil") {
    Log.i(tag, msg.toString())
}
