package com.example.feng.ktcurtainscontroller.event

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean

//BLE配置联动事件
data class BleCorrespondEvent(
    var bleSetNormalBean: BleSetNormalBean
)
