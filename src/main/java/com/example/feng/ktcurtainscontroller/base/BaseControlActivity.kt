/*
 * Base for curtain control screens: it resolves the device's BleSetNormalBean from the
 * bleDeviceMac extra, keeps the embedded ControlFragment in step with it, and passes every touch
 * event to the registered listeners. On each resume it reloads the bean and checks the limit
 * setting through MyBleConfigInspect. It registers the fragment's touch listener only when the
 * check passes; otherwise it unregisters that listener and resets the device UI to 0. The layout
 * must hold a ControlFragment at R.id.fragmentControl, since the casts fail otherwise.
 */
package com.example.feng.ktcurtainscontroller.base

import android.view.MotionEvent
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.interface_.MyOnTouchListener
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect
import com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment.ControlFragment

/**
 * 所有控制窗帘的Activity的父类。
 * 1、获取BleSetNormalBean
 * 2、标志当前窗帘设备的型号
 */
abstract class BaseControlActivity : BaseActivity() {


    var controlFragment: ControlFragment? = null
    private val onTouchListeners = ArrayList<MyOnTouchListener>()

    fun registerMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        // Added once, however often it is registered, so one unregister removes it.
        if (!onTouchListeners.contains(myOnTouchListener)) onTouchListeners.add(myOnTouchListener)
    }

    /**
     * The matching listener is called with a null event before it stops receiving events. A
     * listener that is not in the list gets no call.
     */
    fun unregisterMyOnTouchListener(myOnTouchListener: MyOnTouchListener) {
        for (listener in onTouchListeners) {
            if (listener == myOnTouchListener) {
                listener.onTouch(null)
            }
        }
        onTouchListeners.remove(myOnTouchListener)
    }

    /**
     * Listeners are called for every event before normal dispatch, and the return value comes from
     * super alone.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        for (listener in onTouchListeners){
            listener.onTouch(ev)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun sonActivityOnCreate() {
        super.sonActivityOnCreate()
        //获取碎片，下面需要用到
        controlFragment = supportFragmentManager.findFragmentById(R.id.fragmentControl) as ControlFragment
        //确定所加入的碎片的设备类型
        if (bleSetNormalBean!=null && controlFragment !=null){
            controlFragment!!.deviceType = bleSetNormalBean!!.deviceType
        }
        notifyDataSetChanged()
    }

    /**
     * 1、数据同步后《主要由蓝牙状态改变而引起控制界面刷新窗帘界面》判断限位设置对错
     * 2、轨道窗帘所加碎片的设备类型（其实窗帘一般记录到主界面就行了）
     */
    override fun sonActivityOnResume() {
        notifyDataSetChanged()
        controlFragment = supportFragmentManager.findFragmentById(R.id.fragmentControl) as ControlFragment
        //限位设置时不对（那么不显示滑块，不能进行滑动）
        if (!MyBleConfigInspect.limitInspect(bleSetNormalBean)){
            Toast.makeText(this,getString(R.string.limitPositionErr),Toast.LENGTH_SHORT).show()
            if (controlFragment != null) {
                unregisterMyOnTouchListener(controlFragment!!.onTouchEventListener)
                controlFragment!!.notifyDeviceUi(0)
            }
        }else{
            if (controlFragment != null) {
                registerMyOnTouchListener(controlFragment!!.onTouchEventListener)
            }
        }
        //设备类型应该一直保持更新吗？
        if (bleSetNormalBean != null ) {
            if (controlFragment != null) {
                controlFragment!!.deviceType = bleSetNormalBean!!.deviceType
            }
        }
        //设备界面刷新，是一直应该刷新还是只有限位设置对才应该刷新（很显然应该刷新）
        if (controlFragment!=null ){
            // The fragment is redrawn at its current progress on every resume; when the limit
            // check failed, this happens after the reset to 0 above.
            controlFragment!!.notifyDeviceUi(controlFragment!!.currentProgress)
        }
    }

    var bleSetNormalBean: BleSetNormalBean? = null
    /**
     * With no bleDeviceMac extra the earlier bean is kept. A MAC that is not found in
     * correspondBleList leaves the bean null, which shows an error toast and finishes the
     * activity.
     */
    fun notifyDataSetChanged() {
        //点击进入对应的设备控制
         intent.getStringExtra("bleDeviceMac")?.let {
            val bleDeviceBean = BleSetNormalBean.findBleDeviceBean(it, BleUtils.correspondBleList)
            bleSetNormalBean = bleDeviceBean?.bleSetNormalBean
        }
        if (bleSetNormalBean ==null){
            Toast.makeText(this, getString(R.string.connectErr_2),Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
