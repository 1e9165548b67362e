/*
 * Hour and minute wheel picker that returns the chosen time to the caller as "hour" and "minute"
 * result extras. The wheels start at the bean's start or end time for the season picked by the
 * "seasonType" and "timeMode" extras. OK reads the wheels, sets RESULT_OK and finishes. Cancel
 * finishes without a result, so the caller sees RESULT_CANCELED.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.season

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.aigestudio.wheelpicker.WheelPicker
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool

class SettingSeasonTimeSetActivity : BaseActivity() {
    /**
     * These hold the preset time first and are then overwritten with the picked time when OK is
     * tapped.
     */
    var hour = 0
    var minute = 0

    /**
     * This is null when the extra is absent. The wheels then keep their default positions, but OK
     * still returns the picked time.
     */
    val bleSetNormalBean by lazy { intent.getParcelableExtra<BleSetNormalBean >("bleSetNormalBean") }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.setTime)
    }
    override fun getSetLayoutId(): Int {
        return R.layout.activity_season_time_set
    }

    override fun initView() {
        super.initView()
        // The wheel data must be set before initTimeView selects positions in these lists.
        findViewById<WheelPicker>(R.id.wpTimeHour).data = MyTimeSetTool.hourList
        findViewById<WheelPicker>(R.id.wpTimeMinute).data = MyTimeSetTool.minList
        bleSetNormalBean?.apply { initTimeView(this) }
        findViewById<TextView>(R.id.tvOK).setOnClickListener {
            refreshTime()
            val intent = Intent()
            intent.putExtra("hour", hour)
            intent.putExtra("minute", minute)
            setResult(RESULT_OK, intent)
            finish()
        }
        findViewById<TextView>(R.id.tvCancel).setOnClickListener { finish() }
    }

    private fun refreshTime(){
        // This maps the wheel's selected index back to its list entry and parses that entry with
        // toInt.
        hour = MyTimeSetTool.hourList[findViewById<WheelPicker>(R.id.wpTimeHour).currentItemPosition].toInt()
        minute = MyTimeSetTool.minList[findViewById<WheelPicker>(R.id.wpTimeMinute).currentItemPosition].toInt()
    }

    private fun initTimeView(bean: BleSetNormalBean) {
        val seasonType = intent.getIntExtra("seasonType",SettingSeasonSwitchActivity.SUMMER_TYPE)
        if (seasonType == SettingSeasonSwitchActivity.SUMMER_TYPE){
            // A missing "timeMode" counts as start mode. Any value other than start or end leaves
            // hour and minute at 0.
            val timeType = intent.getIntExtra("timeMode",SettingSeasonSetActivity.Season_Start_Mode)
            if (timeType == SettingSeasonSetActivity.Season_Start_Mode){
                hour = bean.summerLightStartHour
                minute = bean.summerLightStartMinute
            }else if (timeType == SettingSeasonSetActivity.Season_End_Mode){
                hour = bean.summerLightEndHour
                minute = bean.summerLightEndMinute
            }
        }else if (seasonType == SettingSeasonSwitchActivity.WINTER_TYPE){
            val timeType = intent.getIntExtra("timeMode",SettingSeasonSetActivity.Season_Start_Mode)
            if (timeType == SettingSeasonSetActivity.Season_Start_Mode){
                hour = bean.winterLightStartHour
                minute = bean.winterLightStartMinute
            }else if (timeType == SettingSeasonSetActivity.Season_End_Mode){
                hour = bean.winterLightEndHour
                minute = bean.winterLightEndMinute
            }
        }
        // The stored hour is used directly as the wheel position, so hour 7 selects index 7 of
        // hourList. That matches the value only if the list counts up from zero in steps of one.
        findViewById<WheelPicker>(R.id.wpTimeHour).selectedItemPosition = hour
        findViewById<WheelPicker>(R.id.wpTimeMinute).selectedItemPosition = minute
    }
}
