/*
 * Runs BLE scanning for the app as an Android service and disconnects saved devices that do not
 * finish the password handshake in time. onCreate sets the shared instance, runs the callbacks
 * queued by start, initialises BleManager, registers the Bluetooth on/off receiver and EventBus,
 * and starts scanning if BLE is available and on. ScanEvent and BleConfigSetEvent arrive on the
 * main thread. When a saved device is scanned, a Handler message keyed by an Int derived from its
 * MAC is delayed by Connected_TimeOut. Connection failure, disconnection or a successful
 * configuration removes that message; otherwise handleMessage closes the connection. Results go
 * out as PasswordEvent codes over EventBus.
 */
package com.example.feng.ktcurtainscontroller.service

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.util.Log
import android.widget.Toast
import com.evnovio.kutil.toInt
import com.clj.fastble.BleManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.callback.MyBleConnectCallbackImpl
import com.example.feng.ktcurtainscontroller.event.BleConfigSetEvent
import com.example.feng.ktcurtainscontroller.event.ScanEvent
import com.example.feng.ktcurtainscontroller.receiver.BleSwitchStateBroadcast
import com.example.feng.ktcurtainscontroller.receiver.BleSwitchStateBroadcast.OnBleSwitchChangeListener
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import java.nio.charset.Charset
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 负责蓝牙的相关操作
 *
 */
class BluetoothService : Service(), OnBleSwitchChangeListener, Handler.Callback {

    companion object {
        /**
         * If the service is already running the callback runs at once; otherwise it is stored and
         * run from onCreate after instance is set, after any stored by an earlier call.
         */
        fun start(context: Context,function:()->Unit={}) {
            if (instance != null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = BluetoothService()
                    }
                }
                function()
            } else {
                val before = started
                started = { before(); function() }
                AnkoInternals.internalStartService(context, BluetoothService::class.java, arrayOf())
            }
        }

        var instance: BluetoothService? = null

        /**
         * Milliseconds, passed to sendMessageDelayed, so a saved device that is scanned gets 8 s
         * to reach BleConfigSetEvent before it is disconnected.
         */
        val Connected_TimeOut = 8000L //连接后在此时间内没有回复，就断开连接

        /**
         * Holds the callbacks queued while the service is not yet created; onCreate runs them once
         * and then resets this to an empty lambda.
         */
        private var started: () -> Unit = {}

    }

    //宣布动态注册广播，监听蓝牙状态的改变
    var bleSwitchStateBroadcast: BleSwitchStateBroadcast? = null

    //发送延时断开连接的消息
    private val mHandler = Handler(this)

    //创建蓝牙监听对象
    var mBinder: BluetoothBinder = BluetoothBinder()

    /**
     * Created on first use, which is inside onCreate or a Bluetooth state change.
     */
    val bleUtils by lazy { BleUtils() }

    //编写接口所有实现的方法，监听蓝牙是否开启
    override fun onBleSwitchChange(changeCode: Int) {
        // Only the final on and off states act; the turning-on and turning-off states fall through
        // and do nothing.
        when (changeCode) {
            BluetoothAdapter.STATE_OFF //蓝牙关闭
            -> bleUtils.cancelScan()
            BluetoothAdapter.STATE_ON //蓝牙开启
            -> bleUtils.scan()
        }
    }

    override fun onCreate() {
        instance = this
        // Runs after instance is assigned, so queued callbacks can reach the service through
        // instance; the reset on the next line stops a later onCreate from running them again.
        started()
        started = {}
        //初始化BleManager蓝牙管理者
        BleManager.getInstance().init(application)
        bleSwitchStateBroadcast = BleSwitchStateBroadcast.registerReceiver(this@BluetoothService, this)

        EventBus.getDefault().register(this)

        //监听蓝牙开关、扫描
        if (bleUtils.isSupportBle() && bleUtils.isOpenAndopenBle(
                this@BluetoothService
            )
        ) {
            // The scan filter is set to the Contact.RX_SERVICE_UUID service. If BLE is off at this
            // point, scanning starts later from onBleSwitchChange when the adapter reports
            // STATE_ON.
            bleUtils.setting(null, null, arrayOf(UUID.fromString(Contact.RX_SERVICE_UUID)), false, -1)//默认
            bleUtils.scan()
        }

    }

    /**
     * service销毁是调用
     */
    override fun onDestroy() {
        super.onDestroy()
        this.unregisterReceiver(bleSwitchStateBroadcast)
        EventBus.getDefault().unregister(this)

        instance=null
    }

    /**
     * bindService调用
     */
    override fun onBind(intent: Intent): IBinder? {
        return mBinder
    }

    /**
     * unbindService调用
     */
    override fun onUnbind(intent: Intent): Boolean {
        return super.onUnbind(intent)
    }

    /**
     * 自我销毁
     */
    fun closeServiceSelf() {
        // Clearing instance before stopSelf makes a later start() launch the service again instead
        // of running its callback at once.
        instance = null
        bleUtils.cancelScan()
        bleUtils.closeAndClean()
        stopSelf()
    }

    /**
     * Catch BLE state
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(scanEvent: ScanEvent) {
        // PasswordEvent codes sent from this class are 2 on connect failure, 5 on disconnect, 6
        // when no saved record exists, and 1 after configuration.
        when (scanEvent.type) {
            MyBleConnectCallbackImpl.CONNECT_FAIL //连接蓝牙失败时
            -> {
                // The pending timeout for this MAC is cancelled, since the connection has already
                // failed.
                scanEvent.device?.let { device ->
                    mHandler.removeMessages(stringToInt(device.mac))
                    Toast.makeText(this@BluetoothService, getString(R.string.connect_failure), Toast.LENGTH_SHORT)
                        .show()
                    //发送连接失败事件，下至密码失败事件
                    EventBus.getDefault().post(PasswordEvent(device, 2))

                }
            }
            MyBleConnectCallbackImpl.DISCONNECTED //断开连接后
            -> {
                scanEvent.device?.let { device ->
                    mHandler.removeMessages(stringToInt(device.mac))
                    EventBus.getDefault().post(PasswordEvent(device, 5))
                }
            }
            MyBleConnectCallbackImpl.SERVICES_DISCOVERED //查找已保存的设备，发送密码
            -> {
                scanEvent.device?.let { device ->
                    val bean: BleSaveBean? = SqlTools.findSaveBleDevice(this@BluetoothService, device.mac)
                    // A stored record means the device was paired before, so its saved password is
                    // sent; an unknown device gets code 6 and no password.
                    if (bean != null) {
                        AgreementCommand.sendPasswordCommand(this@BluetoothService, device, bean.blePassword)
                    } else {
                        EventBus.getDefault().post(PasswordEvent(device, 6))
                    }
                }
            }
            MyBleConnectCallbackImpl.SCANNING //扫描到已保存的设备
            -> {
                // Only this exact message text schedules the timeout; other SCANNING events are
                // ignored.
                if (scanEvent.msg == MyBleConnectCallbackImpl.scan_is_saved) {
                    scanEvent.device?.let {
                        //搜索到保存的发出信息
                        sendDelayDisconnectMessage(it.mac)
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleConfigSetEvent: BleConfigSetEvent) {
        //连接成功，配置好设备的参数
        //移除发送断开连接的message
        mHandler.removeMessages(stringToInt(bleConfigSetEvent.bleDevice.mac))

        //发送PasswordConfirm事件
        EventBus.getDefault().post(PasswordEvent(bleConfigSetEvent.bleDevice, 1))

        //查询全部设置
        AgreementCommand.sendBleCommandNotHandshake(
            bleConfigSetEvent.bleDevice, Contact.command_Head_Type_Setting_findAll, byteArrayOf(Contact.command_Send_content_Type_Setting_findAll), true
        )

        // 100ms 后发送当前手机时间和日期
        mHandler.postDelayed({
            // Runs 100 ms after the findAll query is sent, on the main thread through mHandler;
            // this Runnable does not go through handleMessage.
            AgreementCommand.sendCurrentTimeCommand(bleConfigSetEvent.bleDevice)
        }, 100)
    }

    /**
     * 发出一个延时消息。超过Connected_TimeOut的时间没有回复，就断开这个蓝牙。预防用户不确认密码
     */
    private fun sendDelayDisconnectMessage(mac: String) {
        val message = Message.obtain().apply {
            // what carries the MAC-derived key, used for removal, and obj carries the MAC itself,
            // so handleMessage can check the key and close that device.
            this.what = stringToInt(mac)
            obj = mac
        }
        //清除之前的重复消息
        mHandler.removeMessages(stringToInt(mac))
        mHandler.sendMessageDelayed(message, Connected_TimeOut)
    }

    /**
     * MAC address to Int
     */
    private fun stringToInt(mac: String): Int {
        // The same MAC string always gives the same key, which lets removeMessages and
        // handleMessage match the message scheduled for that device.
        return mac.toByteArray(charset("UTF-8")).toInt()
    }

    override fun handleMessage(msg: Message): Boolean {
        // Recomputes the key from obj and closes the connection only when it matches what; any
        // other message returns false, leaving it unhandled by this callback.
        if (msg.what == stringToInt(msg.obj as String)) {
            //超时没有回复，断开连接
            Bletools.closeConnect(msg.obj as String)
            Log.i("Service","message没收到回复,自动断开连接")

            return true
        } else {
            return false
        }
    }

    /**
     * Returned from onBind, so a bound client gets this running service instance through
     * getService.
     */
    inner class BluetoothBinder : Binder() {
        fun getService(): BluetoothService = this@BluetoothService
    }
}
