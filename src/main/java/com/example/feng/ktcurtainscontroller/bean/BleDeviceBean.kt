package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

/**
 * 已连接的设备：设备、它的配置、心跳计数与尚未拼接完整的通知数据
 */
class BleDeviceBean(
        var bleDevice: BleDevice,
        var bleSetNormalBean: BleSetNormalBean = BleSetNormalBean(bleDevice),
        var disconnectTime: Int = 0,
        var tempByteData: ByteArray? = null
)
