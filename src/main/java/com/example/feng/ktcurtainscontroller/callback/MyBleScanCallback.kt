/*
 * Events the BLE layer reports to its owner: scan start, each scan result, scan completion,
 * connect failure, disconnect, service discovery and incoming notification data.
 */
package com.example.feng.ktcurtainscontroller.callback

import com.clj.fastble.data.BleDevice

interface MyBleScanCallback {
    fun onStartScan()
    fun onScanning(scanResult: BleDevice)
    fun onScanComplete(scanResultList: List<BleDevice>)
    fun onConnectFail(scanResult: BleDevice)
    fun onDisConnected(scanResult: BleDevice)
    fun onServicesDiscovered(scanResult: BleDevice)
    fun onGetNotifyDataChanged(bleDevice: BleDevice, data:ByteArray)
}
