package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

//当前光照的事件
data class BleIllminanceEvent (
    var bleDevice: BleDevice,
    var isHaveLightDevice:Boolean =false,
    var currentLightLevel: Int
)
