/*
 * Answers two yes/no checks on a BleSetNormalBean: whether it reports a light device, and whether
 * its devicePercentPosition holds a usable value.
 */
package com.example.feng.ktcurtainscontroller.tool

import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean

class MyBleConfigInspect {

    companion object {

        fun limitLightDevice(bleSetNormalBean: BleSetNormalBean): Boolean {
                return bleSetNormalBean.isHaveLightDevice
        }

        /**
         * Returns false only for a bean whose position is 255 or -1; a null bean, or any other
         * position such as 0 or 100, gives true.
         */
        fun limitInspect(bleSetNormalBean: BleSetNormalBean?): Boolean {
            if (bleSetNormalBean != null && bleSetNormalBean.devicePercentPosition == 255) {
                return false
            } else if (bleSetNormalBean != null && bleSetNormalBean.devicePercentPosition == -1) {
                return false
            }
            return true
        }
    }
}
