/*
 * Write callback that only logs successes and ignores failures, with no retry or event.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.util.Log

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.exception.BleException

class BleWriteCallbackImplNotOperation() :BleWriteCallback() {

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        Log.i("WriteCallBackImpl", "数据发送成功")
    }

    override fun onWriteFailure(exception: BleException) {

    }
}
