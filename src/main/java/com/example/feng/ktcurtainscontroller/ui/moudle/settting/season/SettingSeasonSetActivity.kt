/*
 * Lets the user edit one season's settings for a device, summer or winter as chosen by the
 * "seasonType" extra, and send them over BLE. The values live in the bleSetNormalBean supplied by
 * the base class: a season on/off switch, two light-level switches, a light level byte, and start
 * and end times. Tapping a row opens a child screen whose request code equals its mode constant,
 * and onActivityResult writes the returned values into the bean and refreshes the labels. The two
 * booleans openLightSwitch and closeLightSwitch are decoded from the bean's state byte at start-up
 * and encoded back through switchStateByte. The Save button checks the light level and then sends
 * an eight-byte season command.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact
import org.jetbrains.anko.startActivityForResult

class SettingSeasonSetActivity : BaseSettingActivity() {
    /**
     * Each constant is used both as the startActivityForResult request code and as the mode extra,
     * so onActivityResult can tell which row's result came back from requestCode alone.
     */
    companion object {
        val Season_Start_Mode:Int = 0x01
        val Season_End_Mode:Int = 0x02
        val Season_Open_Mode:Int = 0x03
        val Season_Close_Mode:Int = 0x04
    }

    /**
     * Evaluated on first use. A missing extra falls back to SUMMER_TYPE.
     */
    val seasonType:Int by lazy {
        intent.getIntExtra("seasonType",SettingSeasonSwitchActivity.SUMMER_TYPE)
    }

    /**
     * Each row includes the same item layout, so the shared tvSettingState id must be looked up
     * inside its row container to reach the right label.
     */
    val tvOpenLightState:TextView by lazy {
        findViewById<View>(R.id.rlOpenLightSwitch).findViewById<TextView>(app.Smartblind.R.id.tvSettingState)
    }

    val tvCloseLightState:TextView by lazy {
        findViewById<View>(R.id.rlCloseLightSwitch).findViewById<TextView>(app.Smartblind.R.id.tvSettingState)
    }

    val tvStarTimeState:TextView by lazy {
        findViewById<View>(R.id.rlStartTime).findViewById<TextView>(app.Smartblind.R.id.tvSettingState)
    }

    val tvEndTimeState:TextView by lazy {
        findViewById<View>(R.id.rlEndTime).findViewById<TextView>(app.Smartblind.R.id.tvSettingState)
    }

    val switchAllSeason:Switch by lazy {
        findViewById<View>(R.id.rlSeasonAllSiwtch).findViewById<Switch>(app.Smartblind.R.id.switchItem)
    }

    /**
     * These mirror the two light-level switches shown on screen. initStateChanged sets them from
     * the bean's state byte, child results overwrite them, and switchStateByte combines them again
     * when saving.
     */
    var openLightSwitch = false
    var closeLightSwitch = false

    /**
     * initAllSwitch runs first so the sub-settings area is shown or hidden to match the season
     * switch. Next come the row labels and listeners, then the decoded switch state and the time
     * labels.
     */
    override fun initView() {
        super.initView()
        initAllSwitch()
        findViewById<View>(R.id.rlOpenLightSwitch).findViewById<TextView>(app.Smartblind.R.id.tvItemName)
                .text = getString(R.string.season_openLevel)
        findViewById<View>(R.id.rlCloseLightSwitch).findViewById<TextView>(app.Smartblind.R.id.tvItemName)
                .text = getString(R.string.season_closeLevel)
        findViewById<View>(R.id.rlStartTime).findViewById<TextView>(app.Smartblind.R.id.tvItemName)
                .text = getString(R.string.start_time)
        findViewById<View>(R.id.rlEndTime).findViewById<TextView>(app.Smartblind.R.id.tvItemName)
                .text = getString(R.string.end_time)

        // Hands the child screen the current switch flag, the mode, the season, the shared bean
        // and the current title text. Because the request code equals the mode, the result is
        // routed to the Open branch.
        findViewById<View>(R.id.rlOpenLightSwitch).setOnClickListener {
            startActivityForResult<SettingSeasonLightLevelActivity>(
                    Season_Open_Mode,
                    "lightLevelSwitch" to openLightSwitch,
                    "lightLevelMode" to Season_Open_Mode,
                    "seasonType" to seasonType,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString()
            )
        }
        findViewById<View>(R.id.rlCloseLightSwitch).setOnClickListener {
            startActivityForResult<SettingSeasonLightLevelActivity>(
                    Season_Close_Mode,
                    "lightLevelSwitch" to closeLightSwitch,
                    "lightLevelMode" to Season_Close_Mode,
                    "seasonType" to seasonType,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString()
            )
        }
        // The start and end time rows pass no switch flag; the child only needs the mode to know
        // which time it edits.
        findViewById<View>(R.id.rlStartTime).setOnClickListener {
            startActivityForResult<SettingSeasonTimeSetActivity>(
                    Season_Start_Mode,
                    "timeMode" to Season_Start_Mode,
                    "seasonType" to seasonType,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString()
            )
        }
        findViewById<View>(R.id.rlEndTime).setOnClickListener {
            startActivityForResult<SettingSeasonTimeSetActivity>(
                    Season_End_Mode,
                    "timeMode" to Season_End_Mode,
                    "seasonType" to seasonType,
                    "bleSetNormalBean" to bleSetNormalBean,
                    "lastActivity" to findViewById<TextView>(R.id.tvTitle).text.toString()
            )
        }

        // When seasonType is neither constant, initStateChanged is not called. Both flags stay
        // false and the state labels keep whatever text the layout gives them.
        if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            initStateChanged(bleSetNormalBean.summerLightSeasonState)
        } else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE) {
            initStateChanged(bleSetNormalBean.winterLightSeasonState)
        }
        refreshTimeChanged(seasonType)
    }

    override fun initToolbar() {
        super.initToolbar()

        // Only SUMMER_TYPE gets the summer title; every other seasonType shows the winter title.
        findViewById<TextView>(R.id.tvTitle).text = if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            getString(R.string.summer)
        } else {
            getString(R.string.winter)
        }
        // The right toolbar slot shows the Save text instead of its icon.
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<TextView>(R.id.tvRight).setOnClickListener {

            // compare the high nibble of the light level with the low nibble
            when (seasonType) {
                SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                    // The combined state byte is written into the bean before the level check
                    // below. It therefore stays in the bean even when that check ends the handler
                    // early.
                    bleSetNormalBean.summerLightSeasonState = switchStateByte
                    // The summer save is refused only when both light switches are on and the high
                    // nibble is not below the low one. Example: 0x35 gives 3 >= 5, which is false,
                    // so the save goes ahead; 0x53 gives 5 >= 3, so the hint is shown and nothing
                    // is sent.
                    if ((bleSetNormalBean.summerLightLevel.toInt().and(0xf0)).shr(4)>=(bleSetNormalBean.summerLightLevel.toInt().and(0x0f))&&openLightSwitch&&closeLightSwitch){
                        var toast =Toast.makeText(this,getString(R.string.SummerLightHint),Toast.LENGTH_SHORT)
                        toast.show()
                        return@setOnClickListener
                    }

                }
                SettingSeasonSwitchActivity.WINTER_TYPE -> {
                    bleSetNormalBean.winterLightSeasonState = switchStateByte
                    // Winter uses the opposite test. With both switches on, 0x35 gives 3 <= 5 and
                    // is refused, while 0x53 passes.
                    if ((bleSetNormalBean.winterLightLevel.toInt().and(0xf0)).shr(4)<=(bleSetNormalBean.winterLightLevel.toInt().and(0x0f))&&openLightSwitch&&closeLightSwitch){
                        var toast =Toast.makeText(this,getString(R.string.winterLightHint),Toast.LENGTH_SHORT)
                        toast.show()
                        return@setOnClickListener
                    }
                }
            }
            // The payload order is: season type, season on/off as 1 or 0, switch state byte, light
            // level, start hour, start minute, end hour, end minute. Any seasonType other than
            // SUMMER_TYPE takes the winter fields. toByte keeps only the low eight bits of each
            // Int.
            AgreementCommand.sendChangeSeasonCommand(
                    bleSetNormalBean.bleDevice,
                    byteArrayOf(
                            seasonType.toByte(),
                            if (switchAllSeason.isChecked) {
                                0x01.toByte()
                            } else {
                                0x00.toByte()
                            },
                            switchStateByte,
                            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                                bleSetNormalBean.summerLightLevel
                            } else {
                                bleSetNormalBean.winterLightLevel
                            },
                            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                                bleSetNormalBean.summerLightStartHour
                            } else {
                                bleSetNormalBean.winterLightStartHour
                            }.toByte(),
                            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                                bleSetNormalBean.summerLightStartMinute
                            } else {
                                bleSetNormalBean.winterLightStartMinute
                            }.toByte(),
                            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                                bleSetNormalBean.summerLightEndHour
                            } else {
                                bleSetNormalBean.winterLightEndHour
                            }.toByte(),
                            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                                bleSetNormalBean.summerLightEndMinute
                            } else {
                                bleSetNormalBean.winterLightEndMinute
                            }.toByte()
                    )
            )

        }
    }

    /**
     * Results are handled only on RESULT_OK, and the !! means such a result must carry an Intent
     * or this throws. Which bean fields change depends on both the season and the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (seasonType) {
                SettingSeasonSwitchActivity.SUMMER_TYPE -> {
                    if (requestCode == Season_Start_Mode) {
                        // A missing hour or minute extra becomes 0.
                        bleSetNormalBean.summerLightStartHour = data!!.getIntExtra("hour", 0)
                        bleSetNormalBean.summerLightStartMinute = data.getIntExtra("minute", 0)
                        refreshTimeChanged(seasonType)
                    } else if (requestCode == Season_End_Mode) {
                        bleSetNormalBean.summerLightEndHour = data!!.getIntExtra("hour", 0)
                        bleSetNormalBean.summerLightEndMinute = data.getIntExtra("minute", 0)
                        refreshTimeChanged(seasonType)
                    }
                    else if (requestCode == Season_Open_Mode) {
                        // The Open and Close results both overwrite the same level byte, whose two
                        // nibbles the save check compares. A missing extra becomes 0x11, and a
                        // missing switch extra turns that switch off.
                        bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                        openLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                        refreshStateChanged()
                    } else if (requestCode == Season_Close_Mode) {
                        bleSetNormalBean.summerLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                        closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                        refreshStateChanged()
                    }
                }

                SettingSeasonSwitchActivity.WINTER_TYPE -> {
                    if (requestCode == Season_Start_Mode) {
                        bleSetNormalBean.winterLightStartHour = data!!.getIntExtra("hour", 0)
                        bleSetNormalBean.winterLightStartMinute = data.getIntExtra("minute", 0)
                        refreshTimeChanged(seasonType)
                    } else if (requestCode == Season_End_Mode) {
                        bleSetNormalBean.winterLightEndHour = data!!.getIntExtra("hour", 0)
                        bleSetNormalBean.winterLightEndMinute = data.getIntExtra("minute", 0)
                        refreshTimeChanged(seasonType)
                    } else if (requestCode == Season_Open_Mode) {
                        // The winter branches write the same fields as summer; the order of the
                        // two assignments here has no effect.
                        openLightSwitch = data!!.getBooleanExtra("lightLevelSwitch", false)
                        bleSetNormalBean.winterLightLevel = data.getByteExtra("lightLevel", 0x11)
                        refreshStateChanged()
                    } else if (requestCode == Season_Close_Mode) {
                        bleSetNormalBean.winterLightLevel = data!!.getByteExtra("lightLevel", 0x11)
                        closeLightSwitch = data.getBooleanExtra("lightLevelSwitch", false)
                        refreshStateChanged()
                    }
                }
            }


        }

    }

    /**
     * isChecked is set from the bean before the listener is attached, so this initial setting does
     * not fire the listener or write back to the bean. That is why refreshSonView is also called
     * directly.
     */
    fun initAllSwitch() {
        findViewById<View>(R.id.rlSeasonAllSiwtch).findViewById<TextView>(app.Smartblind.R.id.tvItemName)
                .text = getString(R.string.isOpenSeason)
        switchAllSeason.isChecked = if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
            bleSetNormalBean.summerSeasonState
        } else {
            bleSetNormalBean.winterSeasonState
        }
        refreshSonView(switchAllSeason.isChecked)
        // Toggling shows or hides the sub-settings and updates the bean's season flag at once. The
        // change reaches the device only through the Save button's command.
        switchAllSeason.setOnCheckedChangeListener({ buttonView: CompoundButton, isChecked: Boolean -> refreshSonView(isChecked)
            if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE) {
                bleSetNormalBean.summerSeasonState = isChecked
            } else {
                bleSetNormalBean.winterSeasonState = isChecked
            }})
    }

    /**
     * llSeasonSonControl holds the sub-settings rows, which are only visible while the season
     * switch is on.
     */
    fun refreshSonView(isChecked: Boolean) {
        if (isChecked) {
            findViewById<LinearLayout>(R.id.llSeasonSonControl).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llSeasonSonControl).visibility = View.GONE
        }
    }
    /**
     * Each light row's state label shows the open or closed string for its own flag.
     */
    private fun refreshStateChanged() {
        tvOpenLightState.text = if (openLightSwitch) {
            getString(R.string.isOpen)
        } else {
            getString(R.string.isClose)
        }
        tvCloseLightState.text = if (closeLightSwitch) {
            getString(R.string.isOpen)
        } else {
            getString(R.string.isClose)
        }
    }
    /**
     * Decodes the four known state bytes into the two flags. Any other byte leaves the flags
     * unchanged, but the labels are still refreshed.
     */
    private fun initStateChanged(stateByte:Byte){
        if (stateByte == Contact.Command_Notify_Content_Season_AllClose){
            openLightSwitch = false
            closeLightSwitch = false
        }
        else if(stateByte == Contact.Command_Notify_Content_Season_Open2Stop_Close2Open){
            openLightSwitch = false
            closeLightSwitch = true
        }
        else if(stateByte == Contact.Command_Notify_Content_Season_Open2Open_Close2Close){
            openLightSwitch = true
            closeLightSwitch = false
        }
        else if(stateByte == Contact.Command_Notify_Content_Season_Open2Open_Close2Open){
            openLightSwitch = true
            closeLightSwitch = true
        }
        refreshStateChanged()

    }

    /**
     * Encodes the flags as the inverse of initStateChanged. Both on gives Open2Open_Close2Open,
     * only open gives Open2Open_Close2Close, only close gives Open2Stop_Close2Open, and neither
     * gives AllClose. A value decoded and then encoded again comes back unchanged.
     */
    val switchStateByte: Byte
        get() {
            if (openLightSwitch&&closeLightSwitch) {

                return Contact.Command_Notify_Content_Season_Open2Open_Close2Open
            } else if (openLightSwitch&&!closeLightSwitch) {
                return Contact.Command_Notify_Content_Season_Open2Open_Close2Close
            } else if (!openLightSwitch&&closeLightSwitch) {
                return Contact.Command_Notify_Content_Season_Open2Stop_Close2Open
            } else if (!openLightSwitch&&!closeLightSwitch) {
                return Contact.Command_Notify_Content_Season_AllClose
            }
            return Contact.Command_Notify_Content_Season_AllClose
        }
    /**
     * Formats the season's stored times as HH:MM, so hour 7 and minute 5 show as "07:05". A
     * timeType that is neither season constant leaves both labels untouched.
     */
    fun refreshTimeChanged(timeType:Int){
        if (timeType == SettingSeasonSwitchActivity.SUMMER_TYPE){
            tvStarTimeState.text = add0(bleSetNormalBean.summerLightStartHour)+":"+add0(bleSetNormalBean.summerLightStartMinute)
            tvEndTimeState.text = add0(bleSetNormalBean.summerLightEndHour)+":"+add0(bleSetNormalBean.summerLightEndMinute)
        }
        else if (timeType == SettingSeasonSwitchActivity.WINTER_TYPE){
            tvStarTimeState.text = add0(bleSetNormalBean.winterLightStartHour)+":"+add0(bleSetNormalBean.winterLightStartMinute)
            tvEndTimeState.text = add0(bleSetNormalBean.winterLightEndHour)+":"+add0(bleSetNormalBean.winterLightEndMinute)
        }
    }


    /**
     * Values below 10 get a leading zero (9 becomes "09"); larger values are printed as they are
     * (12 stays "12").
     */
    private fun add0(data: Int):String {
        if (data < 10) {
            return "0" + data
        }
        return data.toString()
    }

    /**
     * The layout supplied here is the one the base settings activity inflates.
     */
    override fun getSetLayoutId() = R.layout.activity_setting_season_set
}
