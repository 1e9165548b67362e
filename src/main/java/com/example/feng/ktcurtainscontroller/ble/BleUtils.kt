/*
 * Wraps the FastBle BleManager singleton for scanning, connecting, writing and notifications, and
 * forwards its callbacks to mBleScanCallback, which is built with this instance. Connections run
 * one at a time: isConnecting marks one in progress, later MACs wait in connectDeviceQueue, and
 * each connect outcome calls queueConnect to start the next. The device lists live in the
 * companion object, so every instance shares them, and they are changed both here and by other
 * code. setting must run before scan for its rules to apply, and closeAndClean clears the queue
 * and lists and then shuts down BleManager.
 */
package com.example.feng.ktcurtainscontroller.ble

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.ActivityCompat
import com.evnovio.kutil.ByteUtils
import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleGattCallback
import com.clj.fastble.callback.BleNotifyCallback
import com.clj.fastble.callback.BleRssiCallback
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.callback.BleWriteCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.exception.BleException
import com.clj.fastble.scan.BleScanRuleConfig
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.callback.MyBleScanCallback
import com.example.feng.ktcurtainscontroller.remote.Contact
import java.util.ArrayDeque
import java.util.Queue
import java.util.UUID

class BleUtils {
    private val TAG = "BleUtils"
    /**
     * Bound to the main looper, so anything posted through it runs on the main thread.
     */
    private val threadHandler = Handler(Looper.getMainLooper())

    /**
     * Shared by every BleUtils instance: connectedBleList gains an entry on a successful connect
     * and loses it on failure or disconnect, and correspondBleList loses a device's entry on
     * disconnect.
     */
    companion object{
        //已经获取到固件配置的蓝牙数据bean
        val correspondBleList = ArrayList<BleDeviceBean>()

        //搜索到在周期内的蓝牙数量
        val scanDeviceInfoList = ArrayList<BleDevice>()

        //连接的蓝牙Bean
        val connectedBleList = ArrayList<BleDeviceBean>()
    }

    //蓝牙是否正在连接中
    var isConnecting=false

    //在连接当前蓝牙的同时将之后需要连接的放入队列排队执行
    private val connectDeviceQueue: Queue<String> = ArrayDeque<String>()

    //连接回调
    var mBleScanCallback: MyBleScanCallback = MyBleConnectCallbackImpl(this)

    //蓝牙状态更新给最近的gatt
    var mGatt: BluetoothGatt? =null

    //查看蓝牙是否可用
    fun isSupportBle(): Boolean {
        return BleManager.getInstance().isSupportBle
    }

    //打开蓝牙
    fun isOpenAndopenBle(context: Context): Boolean {
        // This returns true only when Bluetooth is already on. A missing BLUETOOTH_CONNECT grant
        // (a runtime permission from Android 12) and a launched enable request both return false,
        // so the caller must check again later.
        // NEW_TASK allows a non-Activity context to start the request.
        return if (!BleManager.getInstance().isBlueEnable){
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(
                    context,
                    Manifest.permission.BLUETOOTH_CONNECT
                )!=PackageManager.PERMISSION_GRANTED){
                return false
            }
            context.startActivity(intent)
            false
        }else
            true
    }

    //设置搜索要求
    /**
     * 当需要配置设备目标，用这个
     */
    fun setting(names: Array<String>?, mac: String?, uuids: Array<UUID>?, isAuto: Boolean, timeOutMS:Int) {
        // The rule is built from uuids, mac, isAuto and timeOutMS and handed to BleManager, so it
        // governs the scans and connects started after this call.
        val scanRuleConfig = BleScanRuleConfig.Builder()
            .setServiceUuids(uuids)     //配置过滤的服务
            .setDeviceMac(mac)
            .setAutoConnect(isAuto)      // 连接时的autoConnect参数
            .setScanTimeOut(timeOutMS)              // 扫描超时时间
            .build()
        BleManager.getInstance().initScanRule(scanRuleConfig)
    }

    //查询蓝牙搜索状态
    fun isScanning(): Boolean {
        // Any state other than idle counts as scanning, so scan and cancelScan treat a scan that
        // is still starting the same as a running one.
        return BleManager.getInstance().scanSate != BleScanState.STATE_IDLE
    }

    //适配器搜索蓝牙设备
     fun scan() {
        // Nothing happens when a scan is already active or Bluetooth is off, and the caller is not
        // told which. The three scan callbacks are passed straight to mBleScanCallback, and the
        // success flag of onScanStarted is not passed on.
        if (!isScanning()){
                if (BleManager.getInstance().isBlueEnable) {
                    BleManager.getInstance().scan(object : BleScanCallback() {
                        override fun onScanStarted(success : kotlin.Boolean) {
                            mBleScanCallback.onStartScan()
                        }

                        override fun onScanning(result: BleDevice) {
                            mBleScanCallback.onScanning(result)
                        }

                        override fun onScanFinished(scanResultList: List<BleDevice>) {
                            mBleScanCallback.onScanComplete(scanResultList)
                        }
                    })
                    }
                }

        }


    //取消搜索
    fun cancelScan() {
        // The list is emptied even when no scan is running, so againScan always starts from an
        // empty list.
        scanDeviceInfoList.clear()
        if (isScanning()) {
            BleManager.getInstance().cancelScan()
        }
    }

    //蓝牙连接
    fun connect(scanResultMac: String) {
        // A MAC that arrives while another connect is under way is queued, not started. The queue
        // does not check for duplicates, so the same MAC offered twice is tried twice.
        if (isConnecting){
            //队列排队
            connectDeviceQueue.offer(scanResultMac)
            return
        }
        // The flag is set before the request, so any connect call made before a callback arrives
        // is queued instead of starting a second connection.
        isConnecting=true
        // Every callback except onStartConnect ends in queueConnect, so the queue releases at most
        // one MAC for each connect that succeeds or fails, or each device that disconnects.
        BleManager.getInstance().connect(scanResultMac, object : BleGattCallback() {
            //连接失败的回调
            override fun onConnectFail(bleDevice: BleDevice, exception: BleException?) {
                // Any entry for this MAC is removed from connectedBleList before the failure is
                // reported.
                Log.i(TAG, "onConnectFail: 连接失败$exception")
                Bletools.removeBleDeviceBean(scanResultMac, connectedBleList)
                // The flag is cleared before queueConnect; otherwise the polled MAC would just be
                // queued again and never started.
                isConnecting=false

                mBleScanCallback.onConnectFail(bleDevice)

                queueConnect()

            }

            //连接成功调用的
            override fun onConnectSuccess(bleDevice: BleDevice, gatt: BluetoothGatt, status: Int) {
                Log.i(TAG, "onConnectSuccess: 连接成功,fastBle已经打开服务")
                connectedBleList.add(BleDeviceBean(bleDevice))
                isConnecting=false
                // mGatt is overwritten by each new connection, so it holds only the most recent
                // gatt.
                mGatt=gatt
                mBleScanCallback.onServicesDiscovered(bleDevice)
                queueConnect()
            }

            //连接中
            override fun onStartConnect() {
                Log.i(TAG, "onStartConnect: 开始连接")
            }

            //断开连接调用的
            override fun onDisConnected(
                isActiveDisConnected: Boolean, device: BleDevice, gatt: BluetoothGatt, status: Int
            ) {
                Log.i(TAG, "onDisConnected: 断开连接")
                // A disconnect removes the device from both lists by MAC and lets the next queued
                // connection start. It comes from a device already connected, so a connect still
                // under way keeps the busy flag and the queue waits for it.
                //在连接队列中匹配对应的设备 移除相关数据，如果存在
                Bletools.removeBleDeviceBean(device.mac, connectedBleList)
                // The two lists are cleaned by different helpers, Bletools for connected devices
                // and BleSetNormalBean for configured ones, both matching on the MAC.
                BleSetNormalBean.removeBleDeviceBean(device.mac, correspondBleList)
                mBleScanCallback.onDisConnected(device)
                queueConnect()
            }
        })
    }

    //读取蓝牙rssi
    fun readRSSI(bleDevice: BleDevice, callback: BleRssiCallback) {
        BleManager.getInstance().readRssi(bleDevice, callback)

    }

    //发送数据到传输服务
    fun write(
            bleDevice: BleDevice?,
            uuid_service: String, uuid_write: String, data: ByteArray, callbackImpl: BleWriteCallback
    ) {
        BleManager.getInstance().write(bleDevice,uuid_service ,uuid_write ,data ,callbackImpl )
    }

    //设置蓝牙从固件获取的数据
    fun setNotifyCharacteristic(bleDevice: BleDevice) {

        // Notifications on RX_CHAR_UUID of RX_SERVICE_UUID are logged in hex and handed, with the
        // device, to mBleScanCallback.onGetNotifyDataChanged; a failure to subscribe is only
        // logged.
        BleManager.getInstance()
            .notify(
                bleDevice,
                Contact.RX_SERVICE_UUID,
                Contact.RX_CHAR_UUID,
                object : BleNotifyCallback() {
                    override fun onNotifySuccess() {

                    }
                    //notify失败
                    override fun onNotifyFailure(exception: BleException) {
                        Log.e(TAG, "notify过程中失败: "+exception)
                    }

                    //notify数据变化
                    override fun onCharacteristicChanged(data: ByteArray) {
                        Log.i(TAG, "notify的设备 十六进制内容为："+ByteUtils.formatHexStringList(data).joinToString())
                        mBleScanCallback.onGetNotifyDataChanged(bleDevice, data)

                    }
                })
    }

    //重复扫描所有设备
    fun againScan() {
        // cancelScan empties scanDeviceInfoList first; scan is then skipped if the scan state is
        // not yet idle.
        cancelScan()
        scan()
    }

    //关闭蓝牙连接
    fun closeConnect(device: BleDevice) {
        BleManager.getInstance().disconnect(device)
    }

    //调用连接队列执行
    private fun queueConnect(){
        // Starts at most one queued MAC. The connect it calls sets isConnecting again, so the next
        // MAC in the queue waits for that connect's callback.
        val poll = connectDeviceQueue.poll()
        if (poll!=null){
            connect(poll)
        }
    }

    //关闭所有的蓝牙连接并且清除所有的蓝牙数据
    fun closeAndClean() {
        //关闭连接队列
        connectDeviceQueue.clear()

        //清除所有数据
        connectedBleList.clear()
        correspondBleList.clear()
        scanDeviceInfoList.clear()

        // The queue is already empty here, so any queueConnect run from the disconnect callbacks
        // starts nothing; destroy comes last, after every device has been asked to disconnect.
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
    }

    //关闭蓝牙连接线程
    private var heartThread: Thread? = null

    /**
     * Runs the task at once when called on the main looper, otherwise posts it to threadHandler to
     * run later on the main thread.
     */
    private fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run()
        } else {
            threadHandler.post(runnable)
        }
    }

    private fun startHeartDisconnect(device: BleDevice) {
        if (heartThread == null) {
            heartThread = Thread {
                /*子线程处理逻辑*/

                while (Bletools.findBleDevice(device.mac, connectedBleList) != null) {
                    //当连接列表存在当前的设备时
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                    }
                    //判断目前设备状态
                    //判断SetBean是否存在，存在则增加一次disconnectTime，否则返回
                    val find = BleSetNormalBean.findBleDeviceBean(
                        device.mac, BleUtils.correspondBleList
                    )
                    if (find != null) {
                        find.disconnectTime++
                        //如果超过5倍Delay时间将关闭连接
                        if (find.disconnectTime > 5) {
                            //在主线程调用关闭连接方法
                            runOnMainThread {
                                //控制器存在时延迟2秒关闭该设备的连接
                                val multipleBluetoothController =
                                    BleManager.getInstance().multipleBluetoothController
                                if (multipleBluetoothController != null) {
                                    threadHandler.postDelayed({
                                        closeConnect(device)
                                    }, 2000)
                                }
                                heartThread = null
                            }
                        }
                    }
                }
                heartThread = null
            }
            heartThread!!.start()
        }
    }
}
