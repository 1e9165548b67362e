package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

/*
   设备 运动速度的 回调事件
   设备, 运动速度, 是否拥有光照设备
 */
data class BleSpeedEvent (
    var bleDevice: BleDevice,
    var speed :Int,
    var isHaveLightDevice:Boolean
)
