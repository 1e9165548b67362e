package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

//设备电量（百分比）的事件
data class BleElectricEvent(var bleDevice: BleDevice, var electric: Int)
