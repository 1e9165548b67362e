/*
 * Drives the settings screen for one curtain device, whose state lives in the inherited
 * bleSetNormalBean. initView labels every row and wires most of them, either to sub-screens that
 * receive the title, the bean and a command type, or to dialogs that send BLE commands, delete the
 * device or reset it. notifyUIDataSetChanged redraws the state labels from the bean on each
 * sonActivityOnResume and after some device notifications, and also re-binds the season and timing
 * rows through limitInspectView. Device notifications arrive through EventBus in onEvent, which is
 * registered in init and unregistered in onDestroy; it ignores other devices' MACs and handles
 * rename results, reset confirmation and refresh triggers.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.app.Activity
import android.text.InputType
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.evnovio.kutil.view.DialogTools
import com.evnovio.kutil.view.TwoEditDialog
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect
import com.example.feng.ktcurtainscontroller.tool.MyDialogTool
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.tool.TextTool
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingListActivity

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * All views are looked up by id within the layout returned from getSetLayoutId, so every row id
 * used here must exist in that layout.
 */
class MainSettingActivity : BaseReceiveSettingActivity() {


    override fun init() {
        super.init()
        // Registering here lets onEvent receive notifications; it must stay paired with the
        // unregister in onDestroy so a finished screen stops getting events.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun initView() {
        super.initView()
        // With no device bean there is nothing to configure, so the screen shows a connection
        // error and closes.
        if (bleSetNormalBean == null) {
            toast(getString(R.string.connectErr_2))
            finish()
        }
        bleSetNormalBean?.let {
            // A deviceType below -10 counts as unusable: -11 closes the screen and skips the row
            // wiring below, while -10 continues.
            if (it.deviceType < -10) {
                toast(getString(R.string.connectErr_2))
                finish()
                return
            }
        }

        /**顶部toolbar**/
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener { finish() }
        // The title is reused as the "lastActivity" extra that every sub-screen receives.
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE

        /**重命名**/
        findViewById<View>(R.id.rlDeviceName).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingDeviceName)
        findViewById<View>(R.id.rlDeviceName).setOnClickListener {
            // The dialog is prefilled with the current display name, or left empty when the bean
            // or the name is missing.
            val s = bleSetNormalBean?.bleDeviceTempName ?: ""
            DialogTools.showEditDialog(this,
                    getString(R.string.newName),
                    s,
                    InputType.TYPE_CLASS_TEXT,
                    18,
                    { editText ->
                        if (editText.text.isNullOrBlank()) {
                            toast(getString(R.string.deviceNameErr))
                        } else {
                            // The name is held only as pending; onEvent writes it into the bean
                            // and the database once the device reports NewName success, and the
                            // bytes go out UTF-8 encoded.
                            tempNewName = editText.text.toString()
                            AgreementCommand.sendNewNameCommand(bleSetNormalBean?.bleDevice!!, editText.text.toString().toByteArray(charset("UTF-8")))
                        }
                    },
                    {}
            )
        }

        /**设置窗帘类型**/
        findViewById<View>(R.id.rlDeviceType).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingDeviceType)
        findViewById<View>(R.id.rlDeviceType).setOnClickListener {
            // Type, direction, speed and touch rows all pass command_Head_Type_Setting_Frequently,
            // while the two limit rows pass command_Head_Type_LimitOrReset.
            startActivity<SettingDeviceTypeActivity>("lastActivity" to title,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }

        /**修改密码**/
        findViewById<View>(R.id.rlChangePSD).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingPassword)
        findViewById<View>(R.id.rlChangePSD).setOnClickListener {
            // The !! requires a bean here; the dialog is opened for the password-change command
            // type with an empty callback.
            MyDialogTool.showInputPasswordInputDialog(this, bleSetNormalBean!!.bleDevice,
                    {}, Contact.command_Head_Type_PassWord_Change, true)
        }

        /**设置方向**/
        findViewById<View>(R.id.rlDirectionSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingDirection)
        findViewById<View>(R.id.rlDirectionSetting).setOnClickListener {
            startActivity<SettingDirectionSwitchActivity>("lastActivity" to title,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }
        /**设置上限**/
        findViewById<View>(R.id.rlTopSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingTop)
        findViewById<View>(R.id.rlTopSetting).setOnClickListener {
            // limitMode top selects the top limit; the bottom row passes bottom to the same screen.
            startActivity<SettingLimitActivity>("lastActivity" to title,
                    "limitMode" to SettingLimitActivity.top,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_LimitOrReset)
        }
        /**设置下限**/
        findViewById<View>(R.id.rlBottomSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingBottom)
        findViewById<View>(R.id.rlBottomSetting).setOnClickListener {
            startActivity<SettingLimitActivity>("lastActivity" to title,
                    "limitMode" to SettingLimitActivity.bottom,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_LimitOrReset)
        }
        /**设置速度**/
        findViewById<View>(R.id.rlSpeedSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.deviceSpeed)
        findViewById<View>(R.id.rlSpeedSetting).setOnClickListener {
            startActivity<SettingSpeedActivity>("lastActivity" to title,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }
        /**触摸开关设置**/
        findViewById<View>(R.id.rlTouchSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.operationSwicthSetting)
        findViewById<View>(R.id.rlTouchSetting).setOnClickListener {
            startActivity<SettingOperationSwitchActivity>("lastActivity" to title,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "activitySetType" to Contact.command_Head_Type_Setting_Frequently)
        }
        /**季节设置**/
        findViewById<View>(R.id.rlSeasonSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.seasonSetting)
        /**定时设置**/
        findViewById<View>(R.id.rlTimingSetting).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingTimingList)
        /**窗帘删除**/
        findViewById<View>(R.id.rlDeleteDevice).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingDelete)
        // The season and timing rows get no listener in initView; limitInspectView binds them on
        // every UI refresh.
        findViewById<View>(R.id.rlDeleteDevice).setOnClickListener {
            // On confirm, the saved record is deleted by MAC, the BLE connection is closed through
            // the service instance when one exists, and then the screen closes.
            DialogTools.showComfirmDialog(this, getString(R.string.warnningDelete), {
                bleSetNormalBean?.let {
                    BleDAOFactory.getBleBeanDAOInstance(this).delete(it.bleDevice.mac)
                    BluetoothService.instance?.bleUtils?.closeConnect(it.bleDevice)
                    finish()
                }
            }, {})
        }
        /**恢复出厂设置/复位**/
        findViewById<View>(R.id.rlInitialization).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.settingReset)
        findViewById<View>(R.id.rlInitialization).setOnClickListener {
            DialogTools.showComfirmDialog(this, getString(R.string.warnningReset),
                    {
                        bleSetNormalBean?.let {
                            // Sends the reset command, then replaces this device's entry in
                            // correspondBleList with a bean built only from the device, so cached
                            // settings such as limits and timing are dropped.
                            AgreementCommand.sendLimitStateOrResetCommand(0, 0, it.bleDevice, true)
                            BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, BleSetNormalBean(it.bleDevice))
                            // RESULT_OK lets the calling screen know a reset was requested.
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                    },
                    {}
            )
        }
    }

    /**
     * Runs on each resume from the base class, so labels pick up changes saved by any sub-screen
     * opened from here.
     */
    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        notifyUIDataSetChanged()
    }

    /**
     * Each label is filled only when the bean is non-null; with a null bean the labels keep their
     * old text, but the row bindings are still refreshed at the end.
     */
    fun notifyUIDataSetChanged() {
        bleSetNormalBean?.let { tvDeviceNameState.text = it.bleDeviceTempName }
        bleSetNormalBean?.let { tvDeviceTypeState.text = TextTool.getDeviceTypeString(this, it.deviceType) }
        bleSetNormalBean?.let { tvDeviceDirectionState.text = if (it.direction == 0) getString(R.string.directionPositive) else getString(R.string.directionReverse) }
        bleSetNormalBean?.let { tvOperationSwitchState.text = if (it.operationSwitch == 1) getString(R.string.operationSwitch1) else getString(R.string.operationSwitch2) }
        // Speed is shown as a time in seconds, computed from the device length, the diameter
        // converted to Double and the speed setting.
        bleSetNormalBean?.let { tvSpeedState.text = "${MyTimeSetTool.calculationSpeedTime(it.deviceLength, it.deviceDiameter.toDouble(), it.deviceSpeed)}" + getString(R.string.second) }
        bleSetNormalBean?.let {
            // Winter is tested first, so a bean with both season flags true shows the winter text.
            when {
                it.winterSeasonState -> tvSeasonState.text = getString(R.string.season_winterOpen)
                it.summerSeasonState -> tvSeasonState.text = getString(R.string.season_summerOpen)
                else -> tvSeasonState.text = getString(R.string.set_not)
            }
        }//季节
        bleSetNormalBean?.let { tvTopLimitState.text = if (it.topLimitIsOk) getString(R.string.set_already) else getString(R.string.set_not) }
        bleSetNormalBean?.let { tvBottomLimitState.text = if (it.bottomLimitIsOk) getString(R.string.set_already) else getString(R.string.set_not) }
        // Timing reads as set whenever the list holds at least one entry, whatever those entries
        // contain.
        bleSetNormalBean?.let { tvTimingState.text = if (it.timingList.isEmpty()) getString(R.string.set_not) else getString(R.string.set_already) }

        // Rebinding on every refresh matters because the season and timing rows become usable only
        // after limits are configured.
        limitInspectView()
    }

    /**
     * Both branches replace any earlier listener on the two rows, so the latest limitInspect
     * result always decides what a tap does.
     */
    private fun limitInspectView() {
        if (MyBleConfigInspect.limitInspect(bleSetNormalBean)) {
            findViewById<View>(R.id.rlSeasonSetting).setOnClickListener {
                // Season settings need a light device as well as passing limits; without one a tap
                // only shows lightErrHint.
                if (bleSetNormalBean != null && bleSetNormalBean!!.isHaveLightDevice) {
                    val mac: String? = bleSetNormalBean?.bleDevice?.mac
                    // Season and timing screens receive the device MAC instead of the bean, unlike
                    // the rows wired in initView.
                    startActivity<SettingSeasonSwitchActivity>("lastActivity" to title,
                            "bleDeviceMac" to mac,
                            "activitySetType" to Contact.command_Head_Type_Season)
                } else {
                    toast(getString(R.string.lightErrHint))
                }
            }
            findViewById<View>(R.id.rlTimingSetting).setOnClickListener {
                val mac: String? = bleSetNormalBean?.bleDevice?.mac
                startActivity<SettingTimingListActivity>("lastActivity" to title,
                        "bleDeviceMac" to mac)
            }
        } else {
            // While limitInspect fails, both rows only show limitHint and open nothing.
            findViewById<View>(R.id.rlSeasonSetting).setOnClickListener {
                toast(getString(R.string.limitHint))
            }
            findViewById<View>(R.id.rlTimingSetting).setOnClickListener {
                toast(getString(R.string.limitHint))
            }
        }

    }

    /**新名字**/
    var tempNewName: String? = null
    /**密码输入对话框**/
    val psdDialog: TwoEditDialog by lazy {
        // Built on first access with empty confirm and cancel callbacks.
        TwoEditDialog(this, getString(R.string.changePSD), { _: String, _: String -> }, {}, false)
    }


    /**季节状态**/
    private val tvSeasonState: TextView by lazy { findViewById<View>(R.id.rlSeasonSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**名字状态**/
    private val tvDeviceNameState: TextView by lazy { findViewById<View>(R.id.rlDeviceName).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**窗帘类型**/
    private val tvDeviceTypeState: TextView by lazy { findViewById<View>(R.id.rlDeviceType).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**窗帘方向**/
    private val tvDeviceDirectionState: TextView by lazy { findViewById<View>(R.id.rlDirectionSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**操作开关**/
    private val tvOperationSwitchState: TextView by lazy { findViewById<View>(R.id.rlTouchSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**转动速度**/
    private val tvSpeedState: TextView by lazy { findViewById<View>(R.id.rlSpeedSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**定时状态**/
    private val tvTimingState: TextView by lazy { findViewById<View>(R.id.rlTimingSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**上限设置**/
    private val tvTopLimitState: TextView by lazy { findViewById<View>(R.id.rlTopSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }
    /**下限设置**/
    private val tvBottomLimitState: TextView by lazy { findViewById<View>(R.id.rlBottomSetting).findViewById<TextView>(app.Smartblind.R.id.tvSettingState) }


    /**
     * MAIN mode is required because the handler updates views and may call finish().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // 收到通知的命令
        if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean?.bleDevice?.mac) {
            // Notifications for other devices are ignored, so several connected devices can share
            // one event stream.
            return
        }

        // Byte 1 picks the notification type and byte 3 its result, so handled branches that read
        // byte 3 need at least four bytes of data.
        when (notifyDeviceRequestEvent.data[1]) {
            Contact.command_Notify_Head_Type_NewName -> {
                if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese) {
                    // A null pending name means no rename was started from this screen, so the
                    // name is left unchanged.
                    if (tempNewName == null) {
                    } else {
                        bleSetNormalBean?.bleDeviceTempName = tempNewName!!
                        tvDeviceNameState.text = tempNewName
                        //同时要写到数据库
                        val bleSaveBean = SqlTools.findSaveBleDevice(this, bleSetNormalBean?.bleDevice!!.mac)
                        if (bleSaveBean != null)
                            BleDAOFactory.getBleBeanDAOInstance(this).insert(BleSaveBean(tempNewName!!, bleSaveBean.bleMac, bleSaveBean.blePassword))
                        // Applied once: a later success for this device finds no pending name.
                        tempNewName = null
                    }
                    // Runs on every NewName success, even with no pending name, so
                    // correspondBleList always matches this screen's bean.
                    if (bleSetNormalBean != null) BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, bleSetNormalBean!!)
                } else if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Failure) {
                    // Dropping the pending name on failure stops a later success from applying a
                    // name the device rejected.
                    tempNewName = null
                    toast(getString(R.string.error_Hint1))
                } else {
                    // Any other result byte is only logged.
                    Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
                }
            }
            Contact.command_Head_Type_LimitOrReset -> {
                // Only reset success is handled: the list entry is rebuilt from the notifying
                // device and the screen closes, as after a local reset.
                if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Reset_Succese) {
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, BleSetNormalBean(notifyDeviceRequestEvent.bleDevice))
                    finish()
                }
            }
            Contact.command_Notify_Head_Type_Move, Contact.command_Notify_Head_Type_Speed, Contact.command_Notify_Head_Type_Find_Season -> {
                Log.i("Mainsett", "收到来自通知的消息")
                // The base class's notifyDataSetChanged runs before the labels are redrawn from
                // the bean.
                notifyDataSetChanged()
                notifyUIDataSetChanged()
            }
            else -> {
            }
        }

    }

    /**
     * The base class loads this layout, which must contain every row id used above.
     */
    override fun getSetLayoutId(): Int = R.layout.activity_setting_main
}
