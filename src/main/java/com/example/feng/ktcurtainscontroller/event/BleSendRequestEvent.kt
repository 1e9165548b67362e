package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//BLE发送请求的事件
data class BleSendRequestEvent (
    var bleDevice: BleDevice,
    var requestType: Byte,
    var isOk:Boolean
)
