/*
 * Lets the user pick one light-level threshold, from 1 to 9, for either the opening or the closing
 * in a season setting, and hands it back to the caller as an activity result. The season and which
 * threshold to edit arrive as intent extras. The season's stored packed byte on bleSetNormalBean
 * seeds both the threshold left untouched and the bar's starting level. initView first asks the
 * device over BLE for its current illuminance; the reply arrives through onEvent and is shown as
 * weak, soft or strong. On confirm, the edited level is merged with the other stored nibble and
 * returned along with the switch state.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Switch
import android.widget.TextView

import com.evnovio.kutil.AppManager
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.event.BleIllminanceEvent
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity.Companion.Season_Close_Mode
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity.Companion.Season_Open_Mode
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity.Companion.SUMMER_TYPE
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity.Companion.WINTER_TYPE
import com.xw.repo.BubbleSeekBar
import kotlinx.android.synthetic.main.activity_setting_season_level.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingSeasonLightLevelActivity : BaseSettingActivity() {
    val switchLight: Switch by lazy {
        rlSwtchLight.findViewById<Switch>(app.Smartblind.R.id.switchItem)
    }
    val seasonType: Int by lazy {
        intent.getIntExtra("seasonType", SUMMER_TYPE)
    }

    /**
     * Labels indexed by level minus one: level 1 shows 20lm and level 9 shows 5000lm, so only
     * levels 1..9 have an entry.
     */
    val lightLevelArray = arrayOf(20, 100, 200, 300, 500, 800, 1000, 2000, 5000)

    val lightLevelMode: Int by lazy {
        intent.getIntExtra("lightLevelMode", Season_Open_Mode)
    }

    /**
     * Open and close levels unpacked from the stored byte by initLevelData; the default of 1 stays
     * when seasonType is neither summer nor winter.
     */
    var initOpenLevel = 1
    var initCloseLevel = 1
    /**
     * Level being edited. It is set by initLevelSeekBar from the stored nibble, then by user drags
     * on the bar, and the bar is read again on confirm.
     */
    var currentLevel = 0
    override fun init() {
        super.init()
    }

    override fun initView() {
        super.initView()
        // Requests the device's current illuminance; the reply is handled in onEvent.
        AgreementCommand.sendBleCommand(bleSetNormalBean.bleDevice, Contact.command_Head_current_Illuminance, byteArrayOf(Contact.command_Send_Content_findLightLevel))

        // Order matters: initLevelData fills the untouched nibble used on confirm, and initSwitch
        // indexes lightLevelArray with currentLevel, which initLevelSeekBar must already have
        // brought into 1..9.
        initLevelData(seasonType)
        initLevelSeekBar()
        initSwitch()
        tvOK.setOnClickListener {

            val byteLevel: Byte

            currentLevel = bbsLevel.progress
            // High nibble holds the open level, low nibble the close level
            if (lightLevelMode == Season_Open_Mode) {
                // Editing the open level keeps the stored close level: level 5 with close level 3
                // gives (5 shl 4) or 3 = 0x53.
                byteLevel = (currentLevel.shl(4) or initCloseLevel).toByte()

            } else if (lightLevelMode == Season_Close_Mode) {
                // Editing the close level keeps the stored open level: open level 5 with level 2
                // gives 0x52.
                byteLevel = (initOpenLevel.shl(4) or currentLevel).toByte()
            } else {
                // Any other mode falls back to level 1 in both nibbles.
                byteLevel = (0x11).toByte()
            }
            val intent = Intent()
            // The level byte is returned even when the switch is off, so the caller gets both
            // values either way.
            intent.putExtra("lightLevelSwitch", switchLight.isChecked)
            intent.putExtra("lightLevel", byteLevel)
            setResult(Activity.RESULT_OK, intent)
            finish()

        }

    }

    override fun initToolbar() {
        super.initToolbar()
        ivRight.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()

    }

    private fun initLevelSeekBar() {

        if (seasonType == SUMMER_TYPE) {
            // Infix calls run left to right, so this is (x and 0xF0) shr 4. The mask also drops
            // the sign bits that toInt adds: a stored 0x93 reads as -109 but still yields open
            // level 9.
            val summerOpenLevel = bleSetNormalBean.summerLightLevel.toInt() and 0xF0 shr 4

            // Low nibble only: a stored 0x93 gives close level 3.
            val summerCloseLevel = bleSetNormalBean.summerLightLevel.toInt() and 0xF
            if (lightLevelMode == Season_Open_Mode) {
                currentLevel = summerOpenLevel
            } else if (lightLevelMode == Season_Close_Mode) {
                currentLevel = summerCloseLevel
            }
        } else if (seasonType == WINTER_TYPE) {
            val winterOpenLevel = bleSetNormalBean.winterLightLevel.toInt() and 0xF0 shr 4

            val winterCloseLevel = bleSetNormalBean.winterLightLevel.toInt() and 0xF
            if (lightLevelMode == Season_Open_Mode) {
                currentLevel = winterOpenLevel
            } else if (lightLevelMode == Season_Close_Mode) {
                currentLevel = winterCloseLevel
            }
        }

        bbsLevel.progress = currentLevel
        // The bar keeps to levels 1..9, so a stored 0 (never set) opens on level 1.
        currentLevel = bbsLevel.progress

        // Labels only sections 0, 2 and 4 of the bar, after clearing whatever texts the array
        // held.
        bbsLevel.setCustomSectionTextArray { sectionCount, array ->
            array.clear()
            array.put(0, getString(R.string.weak))
            array.put(2, getString(R.string.soft))
            array.put(4, getString(R.string.strong))
            array
        }

        bbsLevel.setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListener {
            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {

            }

            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {

            }

            // Only changes flagged as coming from the user update the label and currentLevel; the
            // value set in code above is not handled here.
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                if (fromUser){
                    rlSwtchLight.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.lightLevel) + ":" + lightLevelArray[progress-1] + "lm"
                    currentLevel = progress
                }
            }

        })

    }

    /**
     * Splits the season's stored byte into the open level (high nibble) and the close level (low
     * nibble), which confirm keeps for the side not being edited. Any other type leaves both
     * levels unchanged.
     */
    fun initLevelData(type: Int) {
        if (type == SUMMER_TYPE) {
            initOpenLevel = bleSetNormalBean.summerLightLevel.toInt() and 0xF0 shr 4

            initCloseLevel = bleSetNormalBean.summerLightLevel.toInt() and 0xF
        } else if (type == WINTER_TYPE) {
            initOpenLevel = bleSetNormalBean.winterLightLevel.toInt() and 0xF0 shr 4

            initCloseLevel = bleSetNormalBean.winterLightLevel.toInt() and 0xF
        }
    }

    private fun initSwitch() {
        // Initial state comes from the caller's extra and defaults to off. It is set before the
        // listener below is attached, so this first change runs no listener code.
        switchLight.setChecked(intent.getBooleanExtra("lightLevelSwitch", false))

        if (!switchLight.isChecked) {
            rlSwtchLight.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.lightLevel)
            bbsLevel.visibility = View.GONE
            llLevel.visibility = View.GONE
        } else {
            bbsLevel.visibility = View.VISIBLE
            // Relies on currentLevel already being in 1..9 from initLevelSeekBar.
            rlSwtchLight.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.lightLevel)+ ":"+lightLevelArray[currentLevel-1] + "lm"
            llLevel.visibility = View.VISIBLE
        }

        // Unlike the initial setup, toggling also shows or hides tvLightTitle.
        switchLight.setOnCheckedChangeListener { buttonView, isChecked ->

            if (isChecked) {
                rlSwtchLight.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.lightLevel) + ":" + lightLevelArray[currentLevel-1] + "lm"
                tvLightTitle.visibility = View.VISIBLE
                bbsLevel.visibility = View.VISIBLE
                llLevel.visibility = View.VISIBLE
            } else {
                rlSwtchLight.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.lightLevel)
                tvLightTitle.visibility = View.GONE
                bbsLevel.visibility = View.GONE
                llLevel.visibility = View.GONE
            }
        }
    }


    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_season_level
    }



    /**
     * Delivered on the main thread, so views can be updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleIllminanceEvent: BleIllminanceEvent) {
        // Ignores readings from other devices, and updates only while AppManager reports this
        // activity as the current one.
        if (bleIllminanceEvent.bleDevice.mac == bleSetNormalBean.bleDevice.mac && this.localClassName == AppManager.getAppManager().currentActivity().localClassName) {
            tvIlluminance.text = getIllminance(bleIllminanceEvent.currentLightLevel)
        }
    }

    /**
     * Groups levels in threes, matching the weak, soft and strong section labels on the bar; any
     * value outside 1..9, including 0, reads as weak.
     */
    fun getIllminance(currentLightLevel: Int): String {
        when (currentLightLevel) {
            1, 2, 3 -> return getString(R.string.weak)
            4, 5, 6 -> return getString(R.string.soft)
            7, 8, 9 -> return getString(R.string.strong)
            else -> return getString(R.string.weak)
        }
    }
}
