/*
 * Runs the live control screen for one curtain device. Pressing and releasing the open, close and
 * stop icons sends control bytes over BLE, and the slider fragment sends percentage positions.
 * EventBus events are checked against the current device's mac and then update the position, the
 * battery text and the connection text. Subscribers are registered in initView and unregistered in
 * sonActivityOnDestroy, so they act only between those two calls. tempSendByte is shared by the
 * touch handler and the send-result handler, which resends it when a send fails. The settings icon
 * opens MainSettingActivity for a result, and this screen finishes when that screen returns
 * RESULT_OK.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.bean.BleElectricEvent
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleDeviceMoveEvent
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import kotlinx.android.synthetic.main.activity_timely_control.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

class TimelyControlActivity : BaseControlActivity() {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    val MainSettingActivity_REQUEST = 3784

    override fun initToolbar() {
        super.initToolbar()

        ivRight.setImageResource(R.mipmap.icon_set)
        ivRight.setOnClickListener {
            // deviceState becomes false when a passwordState of 5 arrives, so settings cannot be
            // opened while the device shows as disconnected.
            if (!deviceState) {
                return@setOnClickListener
            }

            //点击设置传入主机变量，而不是广告变量
            var nowBleNormalBean = bleSetNormalBean ?: return@setOnClickListener
            var nowMac = nowBleNormalBean.bleDevice.mac
            // Looks up the entry with the same mac in BleUtils.correspondBleList. The find-set
            // command is sent only when a match with a device exists, but settings open either
            // way.
            var correspondBean = BleSetNormalBean.findBleDeviceBean(nowMac, BleUtils.correspondBleList)
            correspondBean?.bleDevice?.let {
                AgreementCommand.sendFindSetCommand(it)
            }


            // Passes the mac and the current title text as extras.
            startActivityForResult<MainSettingActivity>(
                    MainSettingActivity_REQUEST
                    , "bleDeviceMac" to nowBleNormalBean.bleDevice.mac, "lastActivity" to tvTitle.text.toString())
        }

        tvRight.visibility = View.GONE
    }

    override fun getSetLayoutId() = R.layout.activity_timely_control

    override fun initView() {
        super.initView()

        // Registering before the requests below lets the battery reply reach
        // onEvent(BleElectricEvent) on this screen.
        EventBus.getDefault().register(this)

        bleSetNormalBean?.let { nowBleSetNormalBean ->
            AgreementCommand.sendFindElectricCommand(nowBleSetNormalBean.bleDevice)

            controlFragment?.let {
                // When the fragment reports the end of a touch, its percent is forwarded as a
                // position command to the same device.
                it.onTouchEndListener = { percent ->
                    AgreementCommand.sendControlPercentCommand(nowBleSetNormalBean.bleDevice, percent)
                }

                // Seeds the fragment with the stored position before any move events arrive.
                it.notifyDeviceUi(nowBleSetNormalBean.devicePercentPosition)
            }
        }

        onControlViewTouch(arrayListOf(ivStop, ivClose, ivOpen))

        notifyElectrc()
        // Shows the device as connected at start; only a later PasswordEvent can change this.
        notifyCurrentState(1)
    }

    /**
     * beginTime is set on ACTION_DOWN and endTime on ACTION_UP. Their difference decides whether a
     * release sends stop.
     */
    var beginTime: Long = 0
    var endTime: Long = 0
    private fun onControlViewTouch(viewList: List<View>) {
        viewList.forEach { view ->

            view.setOnTouchListener { v, event ->
                when (event.action) {
                    // On press, the pressed icon's byte is stored in tempSendByte and sent at
                    // once, so the motor runs while the icon is held. That stored byte is what a
                    // failed send resends later.
                    MotionEvent.ACTION_DOWN -> {
                        beginTime = System.currentTimeMillis()

                        when (view.id) {
                            R.id.ivClose -> tempSendByte = Contact.command_Send_Content_Control_Close
                            R.id.ivOpen -> tempSendByte = Contact.command_Send_Content_Control_Open
                            R.id.ivStop -> tempSendByte = Contact.command_Send_Content_Control_Stop
                        }

                        bleSetNormalBean?.let { bean ->
                            AgreementCommand.sendControlCommand(bean.bleDevice, tempSendByte)
                        }
                    }
                    MotionEvent.ACTION_UP -> {

                        var nowBleSetNormalBean = bleSetNormalBean ?: return@setOnTouchListener false
                        // Release handling applies only when operationSwitch is 1. Otherwise the
                        // motion started on press continues after the finger lifts.
                        if (nowBleSetNormalBean.operationSwitch != 1) {
                            return@setOnTouchListener false
                        }

                        endTime = System.currentTimeMillis()
                        // Example: holding ivOpen for 800 ms sends stop on release, but holding it
                        // for 2000 ms sends nothing, so the curtain keeps moving.
                        if (endTime - beginTime > 1500) {//放手时若按下时间间隔大于1.5s,则认为是长按，抬手后不再发送指令
                            return@setOnTouchListener false
                        }

                        when (view.id) {
                            // Releasing ivStop sends nothing extra, because stop was already sent
                            // on press.
                            R.id.ivClose, R.id.ivOpen -> {
                                AgreementCommand.sendControlCommand(nowBleSetNormalBean.bleDevice, Contact.command_Send_Content_Control_Stop)
                            }
                        }
                    }
                }

                // Returns false on every path, so the event is never consumed here.
                return@setOnTouchListener false
            }


        }
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * againSendNumber counts consecutive resends. tempSendByte stays at -1 until the first press.
     */
    var againSendNumber = 0
    var tempSendByte: Byte = -1
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleSendRequestEvent: BleSendRequestEvent) {
        val nowMac = bleSetNormalBean?.bleDevice?.mac
        if (nowMac != bleSendRequestEvent.bleDevice.mac) {
            return
        }

        // Only control-type results affect the retry logic; results of other request types are
        // ignored.
        if (bleSendRequestEvent.requestType == Contact.command_Head_Type_Control) {
            if (bleSendRequestEvent.isOk) {
                againSendNumber = 0
            } else {//发送失败时重发上一条控制指令
                // Failed control sends are retried with the last control byte while the counter is
                // 0 to 3, so at most four resends follow one failure streak. Any successful control
                // send resets the count.
                if (againSendNumber > 3) {
                    return
                }
                againSendNumber++

                bleSetNormalBean?.let {
                    AgreementCommand.sendControlCommand(it.bleDevice, tempSendByte)
                }

            }

        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleDeviceMoveEvent: BleDeviceMoveEvent) {
        var nowMac = bleDeviceMoveEvent.bleDevice.mac
        val nowMac2 = bleSetNormalBean?.bleDevice?.mac
        if (nowMac != nowMac2) {
            return
        }


        controlFragment?.let {
            it.notifyDeviceUi(bleDeviceMoveEvent.newDevicePosition)
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleElectricEvent: BleElectricEvent) {
        var nowMac = bleElectricEvent.bleDevice.mac
        val nowMac2 = bleSetNormalBean?.bleDevice?.mac
        if (nowMac != nowMac2) {
            return
        }

        bleSetNormalBean?.let {
            // Stores the value on the bean because notifyElectrc reads it from there, not from the
            // event.
            it.deviceElectric = bleElectricEvent.electric
        }
        notifyElectrc()

    }

    var deviceState = true
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(passwordEvent: PasswordEvent) {
        var nowMac = passwordEvent.bleDevice.mac
        val nowMac2 = bleSetNormalBean?.bleDevice?.mac
        if (nowMac != nowMac2) {
            return
        }

        notifyCurrentState(passwordEvent.passwordState)
    }

    fun notifyElectrc() {
        // Builds the text from the bean's deviceElectric, so callers update the bean first.
        tvElectric.text = "${getString(R.string.electric)}:${bleSetNormalBean?.deviceElectric}%"
    }


    fun notifyCurrentState(passwordState: Int) {
        // Only states 1 and 5 are handled; any other value leaves both deviceState and the text
        // unchanged.
        when (passwordState) {
            1 -> {
                deviceState = true
                tvState.text = getString(R.string.connected)
            }
            5 -> {
                deviceState = false
                tvState.text = getString(R.string.disconnect)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == MainSettingActivity_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // Closes this screen only when settings return RESULT_OK; other results keep it
                // open.
                finish()
            }
        }
    }
}
