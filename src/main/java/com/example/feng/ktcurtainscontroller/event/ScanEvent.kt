package com.example.feng.ktcurtainscontroller.event

import com.clj.fastble.data.BleDevice

/*
    所有的扫描状态事件统一到这个类进行
    deviceList!=null表示搜索到所有设备 否则没有  device!=null  搜索到1个设备 否则 没有
 */
class ScanEvent(
    var msg: String,
    var type: Int,

    //单个设备
    var device: BleDevice? = null,

    //信号强度, 默认取单个设备的信号强度
    var rssi: Int = device?.rssi ?: 0,

    //搜索到的设备
    var deviceList: List<BleDevice>? = null
)
