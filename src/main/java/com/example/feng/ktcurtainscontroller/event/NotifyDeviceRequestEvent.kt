package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//状态改变请求
data class NotifyDeviceRequestEvent(var bleDevice: BleDevice,var data: ByteArray)
