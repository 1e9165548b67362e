/*
 * Reacts to BLE scan, connection, RSSI and notification events by posting ScanEvent messages over
 * EventBus, reconnecting or rescanning. A scanned device already saved in SqlTools is connected at
 * once, and others are filtered into BleUtils.scanDeviceInfoList. When services are discovered,
 * the device leaves that list and notifications are enabled 500 ms later. Failed connects retry
 * and then fall back to a rescan, while a disconnect always schedules a rescan. Notification bytes
 * are buffered per device in its bean's tempByteData until complete, then split into frames,
 * checked and handed to the parsing and event code.
 */
package com.example.feng.ktcurtainscontroller.callback

import android.os.Handler
import android.util.Log

import com.evnovio.kutil.ByteUtils
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.exception.BleException
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleSetBeanAnalysis
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools

import org.greenrobot.eventbus.EventBus

open class MyBleConnectCallbackImpl(var bleUtils: BleUtils): BleRssiCallback(), MyBleScanCallback {
    //opts:连接失败后，重新连接的次数
    var againConnectFail = 0

    /**
     * Every delayed reconnect, rescan and notification step runs through this Handler. It binds to
     * the Looper of the thread that constructs the callback.
     */
    var delayHandler = Handler()

    companion object {
        const val TAG = "ConnectCallbackImpl"
        const val scan_is_saved = "扫描到已保存的设备"
        const val scan_one_device = "扫描到设备"
        const val connect_succese_msg = "设备连接成功"
        const val connect_fail = "连接错误,通信到一半通信失败"
        const val connect_dis = "连接断开"

        // Event codes carried in ScanEvent so subscribers can tell scan start, progress,
        // completion, failure, disconnect, service discovery and RSSI readings apart.
        const val START_SCAN = 880
        const val SCANNING = 881
        const val SCAN_COMPLETED = 882
        const val CONNECT_FAIL = 883
        const val DISCONNECTED = 884
        const val SERVICES_DISCOVERED = 885
        const val RSSI_CONNECTED = 886
    }

    override fun onRssiFailure(exception: BleException?) { }

    override fun onRssiSuccess(rssi: Int) {
        EventBus.getDefault().post(ScanEvent("获取RSSI信号", RSSI_CONNECTED,null,rssi))
    }

    override fun onStartScan() {
        Log.i(TAG, "onScanStarted: 扫描开启")
        EventBus.getDefault().post(ScanEvent("开启扫描", START_SCAN))
    }

    override fun onScanning(scanResult: BleDevice) {
        Log.i(TAG, "onScanning: 扫描到了一个设备")
        // Saved devices skip filtering and the scan list entirely, because the scan result itself
        // is used to connect.
        if (isHaveSaveBleDevice(scanResult)) {
            //opts:如果设备已经被保存了,就直接连接
            BluetoothService.instance?.bleUtils?.connect(scanResult.mac);
            EventBus.getDefault().post(ScanEvent(scan_is_saved,SCANNING,scanResult));
        } else {
            //opts:过滤设备,符合的就添加
            var filterDevice = filterScanDevice(scanResult)
            filterDevice?.let {
                // Only named devices that are not already connected reach the scan list, where a
                // repeat sighting replaces the earlier entry.
                Bletools.updateAddBleDevice(it, BleUtils.scanDeviceInfoList)
                EventBus.getDefault().post(ScanEvent(scan_one_device,SCANNING,scanResult));
            }
        }
    }

    override fun onScanComplete(scanResultList: List<BleDevice>) {
        Log.i(TAG, "onScanComplete: 扫描结束")
        EventBus.getDefault().post(ScanEvent("一轮扫描完成",SCAN_COMPLETED,null,0,scanResultList));
    }

    override fun onConnectFail(scanResult: BleDevice) {
        Log.i(TAG, "onConnectError: 连接错误,稍后将重新扫描连接")
        if (BluetoothService.instance != null) {
            delayHandler.postDelayed({
                // Checked again inside the delayed block because the service can be gone by the
                // time the 100 ms have passed.
                if (BluetoothService.instance != null) {
                    // The counter starts at 0 and grows only on a retry, so five reconnects
                    // (counter 0 to 4) run before any later failure triggers a rescan. The rescan
                    // and a connect success set it back to 0 for the next failure.
                    if (againConnectFail > 4) {
                        //opts:如果连接失败次数超过4次就重新扫描
                        againConnectFail = 0
                        setAgainScan(scanResult)
                        EventBus.getDefault().post(ScanEvent("连接失败",CONNECT_FAIL,scanResult))
                    } else {
                        againConnectFail++
                        bleUtils.connect(scanResult.mac);
                    }
                }
            },100)
        }
    }

    override fun onDisConnected(scanResult: BleDevice) {
        // A disconnect never retries the same device directly. It only schedules a new scan, which
        // reconnects saved devices in onScanning.
        setAgainScan(scanResult)

        Log.i(TAG, "onDisConnected: 连接已断开")
        EventBus.getDefault().post(ScanEvent(connect_dis,DISCONNECTED,scanResult));
    }

    //opts:连接成功后，打开设备通知服务
    override fun onServicesDiscovered(scanResult: BleDevice) {
        // A successful connection clears the failure count, so the next failure gets the full set
        // of retries.
        againConnectFail = 0
        //opts:从扫描蓝牙设备列表移除
        Bletools.removeBleDevice(scanResult.mac, BleUtils.scanDeviceInfoList)

        Log.i(TAG, "onServicesDiscovered: 打开服务")
        delayHandler.postDelayed({
            bleUtils.setNotifyCharacteristic(scanResult)
            EventBus.getDefault().post(ScanEvent(connect_succese_msg,SERVICES_DISCOVERED,scanResult));
        },500)
    }

    //opts:接收通知数据变化
    //param：从给哪个设备发送数据,data:数据内容
    override fun onGetNotifyDataChanged(bleDevice: BleDevice, data: ByteArray) {
        // Only notifications from a device in connectedBleList are handled; bytes from any other
        // MAC are dropped.
        for (bleDeviceBean in BleUtils.connectedBleList) {
            if (bleDeviceBean.bleDevice.mac == bleDevice.mac) {
                // Fragments are appended to the device's buffer, which is non-null from here on,
                // so the non-null assertion on the next line holds.
                saveTempData(bleDeviceBean,data)
                var arrayList = ByteUtils.separateTempByteArray("9a", bleDeviceBean.tempByteData!!)
                // An incomplete buffer is kept as it is for the next notification; only complete
                // data clears it and is parsed.
                if (BleSetBeanAnalysis.dataIsComplete(arrayList)) {
                    bleDeviceBean.tempByteData = null
                    var bleBean: BleSetNormalBean = BleSetNormalBean.findBleSerNormalBean(bleDevice)
                    var size = arrayList.size
                    for (i in 0 until size) {
                        var arry = arrayList[i]
                        // At least 4 bytes are required because the check reads index 2 and the
                        // parsing reads index 3.
                        if (arry.size >= 4 && jiaoyan(arry)) {
                            if (arry[1] == Contact.command_Head_Type_PassWord) {
                                if (arry[3] == Contact.command_Notify_Content_Succese) {
                                    delayHandler.postDelayed({
                                        AgreementCommand.sendFindSetCommand(bleDevice)
                                    },100)
                                } else {
                                    //opts:密码创建错误
                                    PasswordEvent(bleDevice,3)
                                        .also { EventBus.getDefault().post(it) }
                                }
                                // This return leaves the whole method, so any frames after a
                                // password frame in the same batch are not parsed.
                                return
                            } else {
                                // bleBean is carried from frame to frame, so each frame's analysis
                                // builds on the state left by the one before.
                                bleBean = BleSetBeanAnalysis.analysisData(arry, bleBean)
                                BleSetNormalBean.updataBleSerNormalBean(bleBean)
                                BleSetBeanAnalysis.getSendInfoRequest(bleDevice,arry)
                                BleSetBeanAnalysis.getNotifyInfoAnalysis(bleDevice,arry)
                                var event = NotifyDeviceRequestEvent(bleDevice, arry)
                                EventBus.getDefault().post(event)
                            }
                        } else {
                            Log.i(TAG, "校验不通过")
                        }

                    }
                }
            }
        }
    }

    //数据校验,检测数据合法性
    private fun jiaoyan(data: ByteArray) : Boolean {
        // A frame ending in either verification marker passes without further checks.
        var end = data[data.size - 1]
        if (end != Contact.command_Foot_Verification_Succese && end != Contact.command_Foot_Verification_Failure) {
            var verif: Byte = 0
            // Otherwise the XOR of all bytes but the last must equal the last byte, and byte 2
            // must equal size minus 4. For example, in 10 20 01 05 34, the XOR of 10, 20, 01 and
            // 05 is 34, and byte 2 holds 1, which is 5 minus 4.
            var lastIndex = data.size - 2
            if (lastIndex >= 0) {
                for (i in 0..lastIndex) {
                    verif = (verif.toInt() xor data[i].toInt()).toByte()
                }
            }
            if (verif == data[data.size - 1] && data[2].toInt() == data.size - 4) {
                return true
            } else {
                return false
            }
        } else {
            return true
        }
    }

    //opts:保存断包的数据
    private fun saveTempData(bleDeviceBean: BleDeviceBean,data: ByteArray) : BleDeviceBean {
        // The first fragment becomes the buffer as it is, and later fragments are merged onto its
        // end until onGetNotifyDataChanged clears it.
        if (bleDeviceBean.tempByteData == null) {
            bleDeviceBean.tempByteData = data
        } else {
            bleDeviceBean.tempByteData = ByteUtils.sysByteMerge(bleDeviceBean.tempByteData!!,data)
        }
        return bleDeviceBean
    }

    //opts:过滤设备,符合的就添加到列表
    private fun filterScanDevice(scanResult: BleDevice) : BleDevice? {
        // Null, empty and whitespace-only names are all rejected.
        if (scanResult.name.isNullOrBlank()) {
            //如果搜索设备的名称为空,那么就不要
            return null
        }
        // Matched by MAC, so another unit sharing a connected device's name is still offered.
        for (device in BleUtils.connectedBleList) {
            if (scanResult.mac == device.bleDevice.mac) {
                //opts:如果设备已经在连接列表里面的,就不要
                return null
            }
        }
        return scanResult
    }

    //opts: 判断这个设备是不是已经保存了的
    private fun isHaveSaveBleDevice(bleDevice: BleDevice) : Boolean {
        // A device counts as saved only if it reports a name and its address equals a stored
        // bleMac.
        var bleDeviceList = SqlTools.saveBleDeviceList
        bleDeviceList.forEach {
            bleBean ->
            if (bleDevice.name != null) {
                if (bleBean.bleMac == bleDevice.device.address) {
                    return true
                }
            }
        }
        return false
    }

    //opts:重新扫描设备
    private fun setAgainScan(scanResult: BleDevice) {
        // Checked both when scheduling and when running, because the service may stop during the
        // 100 ms delay.
        if (BluetoothService.instance != null) {
            delayHandler.postDelayed({
                if (BluetoothService.instance != null) {
                    bleUtils.againScan()
                }
            }, 100)
        }
    }
}
