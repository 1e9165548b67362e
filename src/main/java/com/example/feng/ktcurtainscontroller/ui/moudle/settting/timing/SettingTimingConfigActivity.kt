/*
 * Edits one scheduled timing entry of a BLE curtain device and sends it as a seven-byte command.
 * initView loads either a new BleTimingBean or the stored entry, then sets up the device control
 * and the hour and minute pickers. The week-day row opens a child screen, and its result replaces
 * the selected days. Save reads the pickers and sends the command, but the screen closes only when
 * a matching notify event reports success. The EventBus registration made in initView is undone in
 * sonActivityOnDestroy.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.content.Intent
import android.util.Log
import android.view.View

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.ByteUtils
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool

import kotlinx.android.synthetic.main.activity_setting_timing_config.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

class SettingTimingConfigActivity : BaseControlActivity() {


    companion object {
        /**
         * Request code that onActivityResult matches to pick up the week-day screen's result.
         */
        const val DayOfWeek_Requst = 233
    }

    /**
     * Falls back to -1 when absent; compared with data[1] of each notify event.
     */
    private val activitySetType by lazy { intent.getByteExtra("activitySetType",-1) }
    /**
     * One-based: entry N is read from timingList[N - 1] and N is sent as the first command byte.
     */
    private val timingPosition       by lazy {intent.getIntExtra("timingPosition",1)}

    private val isAdd by lazy { intent.getBooleanExtra("isAdd", true) }

    var bleTimingBean: BleTimingBean = BleTimingBean()
    /**
     * Hold the picker selection; refreshTime overwrites them from the wheels just before sending.
     */
    var hour = 0
    var minute = 0

    override fun getSetLayoutId() = R.layout.activity_setting_timing_config

    override fun initView() {
        super.initView()

        EventBus.getDefault().register(this)


        if (isAdd) {
            // A new entry starts the device control at position 0.
            controlFragment?.notifyDeviceUi(0)
        } else {
            bleSetNormalBean?.run {
                bleTimingBean = timingList[timingPosition - 1]
                // Editing shows the stored device position of the entry being changed.
                controlFragment?.notifyDeviceUi(timingList[timingPosition - 1].timingDevicePosition!!)
            }
        }

        rlLoopSelect.setOnClickListener {
            startActivityForResult<SettingTimingWeekOfDayAcivity>(DayOfWeek_Requst, "bleTimingBean" to bleTimingBean)
        }

        tvItemName.text = getString(R.string.again)

        initWheelPicker()
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.save)
        tvRight.setOnClickListener {

            refreshTime()

            // With no day selected, nothing is sent and the screen stays open.
            if (!bleTimingBean.dayOfWeekList.contains(true)) {
                toast(getString(R.string.timingAgainHitn))
                return@setOnClickListener
            }
            bleTimingBean.hour = hour
            bleTimingBean.minute = minute
            bleTimingBean.apply {
                timingDevicePosition = controlFragment?.currentProgress
            }

            // Bytes are entry number, 0, state (1 on, 0 off), control progress, the days packed
            // into one byte, hour, minute; e.g. entry 2, on, progress 50, 7:30 gives 2, 0, 1, 50,
            // days, 7, 30.
            AgreementCommand.sendTimingCommand(bleSetNormalBean!!.bleDevice, byteArrayOf(timingPosition.toByte()
                                               , 0
                                               , if (bleTimingBean.timingState) 1 else 0
                                               , controlFragment?.currentProgress?.toByte()!!
                                               , ByteUtils.boolean8BitToByte(bleTimingBean.dayOfWeekList )
                                               , hour.toByte()
                                               , minute.toByte())
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            DayOfWeek_Requst -> if (resultCode == RESULT_OK) {
                // Only the day list is taken from the returned bean, so the hour and minute picked
                // here are kept.
                bleTimingBean.dayOfWeekList = (data?.getParcelableExtra("bleTimingBean") as BleTimingBean?)!!.dayOfWeekList
            }

        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        //验证是否为信息来源设备
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean!!.bleDevice.mac) {
            // Events from any other device are ignored.
            return
        }
        // data[1] carries the command type and data[3] the result status.
        if (notifyDeviceRequestEvent.data[1].toInt() == activitySetType.toInt()) {
            if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese) {
                setResult(RESULT_OK)
                AppManager.getAppManager().finishActivity()
            } else if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Failure) {
                // On failure the screen stays open so the user can save again.
                toast(getString(R.string.error_Hint1))

            } else {
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }

        }

    }

    private fun initWheelPicker() {
        wpTimeHour.data = MyTimeSetTool.hourList
        wpTimeMinute.data = MyTimeSetTool.minList
        hour = bleTimingBean.hour
        minute = bleTimingBean.minute
        // Both picker positions equal the value: hour 0 selects the first item.
        wpTimeHour.setSelectedItemPosition(hour)
        wpTimeMinute.setSelectedItemPosition(minute)
    }

    private fun refreshTime() {
        // Picker positions are mapped through the same lists that fill the wheels, then parsed to
        // numbers.
        hour = MyTimeSetTool.hourList[wpTimeHour.currentItemPosition].toInt()
        minute = MyTimeSetTool.minList[wpTimeMinute.currentItemPosition].toInt()
    }

}
