package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//蓝牙定时事件
data class BleTimingEvent(
    var bleDevice: BleDevice
)
