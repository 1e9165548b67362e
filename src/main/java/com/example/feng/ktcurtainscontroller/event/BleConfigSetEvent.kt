package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//BLE 配置设置的事件
data class BleConfigSetEvent(
    var bleDevice: BleDevice
)
