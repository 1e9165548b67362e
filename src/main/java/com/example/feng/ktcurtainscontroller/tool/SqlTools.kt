/*
 * Keeps a shared in-memory copy of every saved BLE device, reloaded from the DAO, and looks one up
 * by MAC address.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.content.Context

import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory

import java.util.ArrayList

class SqlTools {
    companion object {
        val saveBleDeviceList = ArrayList<BleSaveBean>()

        fun updataDevice(context: Context) {
            // Clearing first keeps entries from earlier loads from piling up.
            saveBleDeviceList.clear()
            saveBleDeviceList.addAll(BleDAOFactory.getBleBeanDAOInstance(context).findAll())
        }

        /**
         * Reloads the whole list from the database on every call, then returns the first entry
         * whose bleMac equals deviceMac, or null when none does.
         */
        fun findSaveBleDevice(context: Context,deviceMac:String): BleSaveBean?{
            updataDevice(context)
            saveBleDeviceList.forEach {
                if(it.bleMac == deviceMac) return it
            }
            return null
        }
    }
}
