/*
 * Drives the curtain motor while the user sets its top or bottom travel limit, then saves that
 * limit. init reads which limit from the intent. initView shows the device-type picture, wires the
 * open, close and stop buttons and sends the init-limit command for that mode. Save marks the
 * limit as set in the bean and sends the save-limit command, and leaving sends the exit-limit
 * command. Button presses send control bytes over BLE, and onEvent gets send results through
 * EventBus and re-sends the last press byte after failures, sharing tempSendByte and
 * againSendNumber with the touch handler.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.BleSendRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingLimitActivity : BaseSettingActivity() {

    /**
     * Which limit is being set, top or bottom; init replaces it from the intent, and a missing
     * extra gives top.
     */
    var mode: Int = 1

    /**
     * Press and release times in milliseconds, set by the touch handler to tell a short tap from a
     * hold.
     */
    var beginTime = 0L
    var endTime = 0L
    /**
     * Control byte sent on the last press and re-sent by onEvent; it is -1 before any press or for
     * an unmatched view.
     */
    private var tempSendByte: Byte = -1
    /**
     * Count of consecutive failed control sends seen by onEvent.
     */
    var againSendNumber = 0

    /**
     * Values for mode, passed to the device in the limit commands.
     */
    companion object {
        const val top = 0
        const val bottom = 1
    }

    override fun init() {
        super.init()
        mode = intent.getIntExtra("limitMode", top)
    }

    override fun initView() {
        super.initView()
        // Default picture; a device type that matches none of the branches below keeps it, and
        // baiye_TYPE leaves it unchanged.
        var imageRes = R.mipmap.device_type_baiye
        with(Contact) {
            when (bleSetNormalBean.deviceType) {
                baiye_TYPE -> { }
                chuizhi_TYPE -> { imageRes = R.mipmap.device_type_chuizhi }
                fengchao_TYPE -> { imageRes = R.mipmap.device_type_fengchao }
                xianggelila_TYPE -> { imageRes = R.mipmap.device_type_xianggelila }
                juanlian_TYPE -> { imageRes = R.mipmap.device_type_juanlian }
                rousha_TYPE -> { imageRes = R.mipmap.device_type_rousha }
            }
        }
        findViewById<ImageView>(R.id.ivDeviceType).setImageResource(imageRes)
        onControlViewTouch(listOf(
            findViewById<ImageView>(R.id.ivStop),
            findViewById<ImageView>(R.id.ivClose),
            findViewById<ImageView>(R.id.ivOpen)
        ))
        // Tells the device to start limit setup for this mode as soon as the screen is built.
        AgreementCommand.sendLimitStateOrResetCommand(
            Contact.command_Send_Content_initLimit,
            mode,
            bleSetNormalBean.bleDevice,
            false
        )
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        // The ok flag for this mode is set only on Save.
        when (mode) {
            top -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingTop)
            }
            bottom -> {
                findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settingBottom)
            }
        }
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            when(mode){
                top ->{
                    bleSetNormalBean.topLimitIsOk = true
                }
                bottom ->{
                    bleSetNormalBean.bottomLimitIsOk = true
                }
            }
            AgreementCommand.sendLimitStateOrResetCommand(
                Contact.command_Send_Content_saveLimit,
                mode,
                bleSetNormalBean.bleDevice,
                false
            )
        }
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Both exit paths, the back key and the toolbar's left button, send the exit-limit command
     * before closing; it always passes top as the mode.
     */
    override fun onBackPressed() {
        AgreementCommand.sendLimitStateOrResetCommand(
            Contact.conmmand_Send_Content_exitLimit,
            top,
            bleSetNormalBean.bleDevice,
            false
        )
        super.onBackPressed()
    }

    /**
     * Each button sends its own control byte as soon as it is pressed, and open and close may
     * follow with stop on release; stop sends nothing on release.
     */
    private fun onControlViewTouch(viewList: List<View>) {
        viewList.forEach { view ->
            view.setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        beginTime = System.currentTimeMillis()
                        tempSendByte = when (view.id) {
                            app.Smartblind.R.id.ivClose -> Contact.command_Send_Content_Control_Close
                            app.Smartblind.R.id.ivOpen -> Contact.command_Send_Content_Control_Open
                            app.Smartblind.R.id.ivStop -> Contact.command_Send_Content_Control_Stop
                            else -> -1
                        }
                        AgreementCommand.sendControlCommand(
                            bleSetNormalBean.bleDevice,
                            tempSendByte
                        )
                    }
                    MotionEvent.ACTION_UP -> {
                        endTime = System.currentTimeMillis()
                        // Held longer than 1500 ms, no stop is sent and the motor keeps going; for
                        // example, an 800 ms tap sends stop on release, while a 2000 ms hold does
                        // not.
                        if (endTime - beginTime > 1500) {
                            return@setOnTouchListener false
                        }
                        when (view.id) {
                            app.Smartblind.R.id.ivClose -> {
                                AgreementCommand.sendControlCommand(
                                    bleSetNormalBean.bleDevice,
                                    Contact.command_Send_Content_Control_Stop
                                )
                            }
                            app.Smartblind.R.id.ivOpen -> {
                                AgreementCommand.sendControlCommand(
                                    bleSetNormalBean.bleDevice,
                                    Contact.command_Send_Content_Control_Stop
                                )
                            }
                        }
                    }
                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return@setOnTouchListener false
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleSendRequestEvent: BleSendRequestEvent) {
        // Ignores results for any other device, matched by MAC.
        if (bleSetNormalBean.bleDevice.mac != bleSendRequestEvent.bleDevice.mac) {
            return
        }
        when (bleSendRequestEvent.requestType) {
            // Only the control type is handled. After a failure the last control byte is re-sent;
            // three failures in a row give three resends, and a fourth is dropped.
            Contact.command_Head_Type_Control -> {
                if (bleSendRequestEvent.isOk) {
                    // A success resets the count, so later failures get a fresh set of resends.
                    againSendNumber = 0
                } else {
                    if (againSendNumber >= 3) {
                        return
                    }
                    againSendNumber++
                    AgreementCommand.sendControlCommand(
                        bleSetNormalBean.bleDevice,
                        tempSendByte
                    )
                }
            }
        }
    }

    /**
     * Layout supplied to the base class, which builds the screen before initView and initToolbar
     * use these view ids.
     */
    override fun getSetLayoutId() = R.layout.activity_setting_limit
}
