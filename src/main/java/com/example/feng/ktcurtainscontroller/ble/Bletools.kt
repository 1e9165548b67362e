/*
 * Static helpers that find, remove, update or add BLE devices in lists the caller passes in,
 * matching entries by MAC address. They also close a connection through the running
 * BluetoothService. closeConnect looks the device up in BleUtils.connectedBleList, so it acts only
 * on devices in that list and does nothing while no service instance exists.
 */
package com.example.feng.ktcurtainscontroller.ble

import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.service.BluetoothService

import java.util.ArrayList

class Bletools {
    companion object {
        //opts:寻找蓝牙实例
        //parameter:deviceList: BLE设备对象列表
        //parameter:deviceMac: 要寻找的BLE 设备MAC地址
        fun findBleDevice(deviceMac: String, deviceList: ArrayList<BleDeviceBean>): BleDeviceBean? {
            // Linear scan where the first bean whose MAC equals deviceMac wins; null comes back
            // for an empty list or no match.
            for (device in deviceList) {
                if (device.bleDevice.mac == deviceMac) {
                    return device
                }
            }
            return null
        }

        //opts:移除BLE设备
        //parameter:deviceList: BLE设备对象列表
        //parameter:deviceMac: 要移除的BLE 设备MAC地址
        fun removeBleDeviceBean(deviceMac: String, deviceList: ArrayList<BleDeviceBean>) {
            for (device in deviceList) {
                if (device.bleDevice.mac == deviceMac) {
                    // Only the first match is removed. Returning at once stops the loop, because
                    // going on with an iterator over a list changed under it could throw
                    // ConcurrentModificationException.
                    deviceList.remove(device)
                    return
                }
            }
        }

        //移除列表中的设备
        fun removeBleDevice(deviceMac: String, deviceList: ArrayList<BleDevice>) {
            for (device in deviceList) {
                if (device.mac == deviceMac) {
                    deviceList.remove(device)
                    return
                }
            }
        }

        //关闭连接
        fun closeConnect(mac: String) {
            BluetoothService.instance?.let { ser ->
                val device = findBleDevice(mac, BleUtils.connectedBleList)
                if (device != null) {
                    ser.bleUtils.closeConnect(device.bleDevice);
                }
            }
        }

        //opts:更新已存在的设备,不存在就添加进去
        fun updateAddBleDevice(bleDevice: BleDevice, list: ArrayList<BleDevice>) {
            val size = list.size
            for (i in 0 until size) {
                if (list[i].mac == bleDevice.mac) {
                    // Replacing in place keeps the device's position, so a device scanned again is
                    // refreshed rather than listed twice; an unknown MAC is appended at the end.
                    list[i] = bleDevice
                    return
                }
            }
            list.add(bleDevice)
        }
    }
}
