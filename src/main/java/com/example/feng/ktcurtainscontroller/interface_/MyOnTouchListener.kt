package com.example.feng.ktcurtainscontroller.interface_

import android.view.MotionEvent

/**
 * 接收 Activity 分发的触摸事件；null 表示监听被移除
 */
interface MyOnTouchListener {
    fun onTouch(ev: MotionEvent?): Boolean
}
