/*
 * Lets the user edit the weekdays of one BleTimingBean passed in under the "bleTimingBean" extra,
 * then hands the bean back to the caller. initView copies the bean's dayOfWeekList into the
 * adapter's dataList. The toolbar's right text button writes that list back into the bean, returns
 * the bean under the same key with RESULT_OK, and finishes.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SettingTimingWeekOfDayRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean

class SettingTimingWeekOfDayAcivity : BaseActivity() {
    val weekOfDayRecyclerAdapter by lazy { SettingTimingWeekOfDayRecyclerAdapter() }
    var bleTimingBean: BleTimingBean? = null

    override fun initView() {
        super.initView()
        bleTimingBean = intent.getParcelableExtra<BleTimingBean>("bleTimingBean")!!
        val rvWeekOfDay = findViewById<RecyclerView>(R.id.rvWeekOfDay)
        rvWeekOfDay.adapter = weekOfDayRecyclerAdapter
        // Clearing first means the adapter shows only the bean's days, even if dataList already
        // held entries.
        weekOfDayRecyclerAdapter.dataList.clear()
        if (bleTimingBean != null) {
            weekOfDayRecyclerAdapter.dataList.addAll(bleTimingBean!!.dayOfWeekList)
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        val ivRight = findViewById<ImageView>(R.id.ivRight)
        val tvRight = findViewById<TextView>(R.id.tvRight)
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.ok)
        tvRight.setOnClickListener {
            // This assigns the adapter's own list object, so whatever dataList holds at the moment
            // of the click becomes the bean's dayOfWeekList.
            bleTimingBean?.dayOfWeekList = weekOfDayRecyclerAdapter.dataList
            val intent = Intent()
            intent.putExtra("bleTimingBean", bleTimingBean)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_setting_timing_weekofday
    }
}
