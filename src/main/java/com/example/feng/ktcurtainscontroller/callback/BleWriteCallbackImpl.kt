/*
 * Write callback that retries a failed BLE write by calling the sendCommand lambda again after 500
 * ms, up to ten times. After that it reports a connect failure over EventBus and closes the
 * device's connection; any success resets the retry count.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log

import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.clj.fastble.utils.HexUtil
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.service.BluetoothService

import org.greenrobot.eventbus.EventBus

class BleWriteCallbackImpl(var sendCommand:() -> Unit, var bleDevice: BleDevice) :BleWriteCallback() {

    //opts:重新发送次数
    var againSendNumber = 0
    //opts:延时Handler
    val mHandler = Handler()

    override fun onWriteSuccess(current: Int, total: Int, justWrite: ByteArray) {
        againSendNumber = 0
        Log.i("WriteCallBackImpl", "数据发送成功"+bleDevice.name+":"+HexUtil.formatHexString(justWrite))
    }

    override fun onWriteFailure(exception: BleException) {
        Log.i("WriteCallBackImpl", "${bleDevice.name}:数据发送失败,重新发送")
        mHandler.postDelayed({
            // The count rises before the check, so failures 1 to 10 resend. On the 11th the count
            // goes back to 0 and the connection is dropped.
            againSendNumber ++
            if (againSendNumber <= 10) {
                sendCommand()
            } else {
                againSendNumber = 0
                EventBus.getDefault().post(ScanEvent(MyBleConnectCallbackImpl.connect_fail,MyBleConnectCallbackImpl.CONNECT_FAIL,bleDevice,))
                Log.i("WriteCallBackImpl", "多次发送失败,自动断开连接")
                BluetoothService.instance?.bleUtils?.closeConnect(bleDevice)
            }
        },500)
    }

}
