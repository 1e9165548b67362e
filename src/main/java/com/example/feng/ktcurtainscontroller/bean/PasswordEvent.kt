package com.example.feng.ktcurtainscontroller.bean

import com.clj.fastble.data.BleDevice

/**
 * 连接与密码状态：1 密码正确且已读取配置，2 连接失败，3 密码错误，5 连接断开，6 需要输入密码
 */
data class PasswordEvent(var bleDevice: BleDevice, var passwordState: Int)
