/*
 * Base for setting screens that need the device's BleSetNormalBean: it reads the bleDeviceMac
 * extra once in onCreate, then looks the bean up in correspondBleList again on every resume. When
 * no bean is found, it shows an error toast and finishes.
 */
package com.example.feng.ktcurtainscontroller.base

import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils

abstract class BaseReceiveSettingActivity : BaseActivity() {

    var deviceMac: String? = null
    var bleSetNormalBean: BleSetNormalBean? = null


    override fun sonActivityOnCreate() {
        super.sonActivityOnCreate()
        //mac初始化
        deviceMac = intent.getStringExtra("bleDeviceMac")!!
        notifyDataSetChanged()
    }

    override fun onResume() {
        notifyDataSetChanged()
        super.onResume()
    }

    fun notifyDataSetChanged(){
        val bleDeviceBean = BleSetNormalBean.findBleDeviceBean(deviceMac!!, BleUtils.correspondBleList)
        bleSetNormalBean = bleDeviceBean?.bleSetNormalBean
        if (bleSetNormalBean ==null){
            Toast.makeText(this, getString(R.string.connectErr_2),Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
