package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//用于窗帘设备拖动显示列表顺序使用的事件类
data class BleDeviceMoveEvent(
    var bleDevice: BleDevice,
    var newDevicePosition: Int
)
