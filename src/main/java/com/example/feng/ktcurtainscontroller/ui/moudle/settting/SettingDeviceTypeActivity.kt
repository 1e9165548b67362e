/*
 * Lets the user pick one of six curtain device types from a grid and send the choice to the device
 * on Save. initView tags each check-mark image with the entry of Contact.deviceTypeList at the
 * same position, wires each row's click to notifySelectType, preselects the type carried by the
 * intent's BleSetNormalBean and sizes the grid cells to the screen. notifySelectType keeps
 * selectTag in step with the one visible check mark. The toolbar's Save handler copies selectTag
 * into the base class's bleSetNormalBean and sends it with
 * AgreementCommand.sendFrequentlySetCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.graphics.Point
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.remote.Contact


class SettingDeviceTypeActivity : BaseSettingActivity() {

    /**
     * Check-mark images, one per type; index i here pairs with index i in selectImageViewGroupList
     * and in Contact.deviceTypeList. Being lazy, the lookups run on first use in initView rather
     * than at construction, when no view exists yet.
     */
    val selectImageViewList by lazy {
        arrayOf(
            findViewById<ImageView>(R.id.ivSelectBaiye),
            findViewById<ImageView>(R.id.ivSelectChuizhi),
            findViewById<ImageView>(R.id.ivSelectFengchao),
            findViewById<ImageView>(R.id.ivSelectXianggelila),
            findViewById<ImageView>(R.id.ivSelectJuanlian),
            findViewById<ImageView>(R.id.ivSelectRousha)
        )
    }

    /**
     * Clickable rows; a click on row i selects the type tagged on image i.
     */
    val selectImageViewGroupList by lazy {
        arrayOf(
            findViewById<LinearLayout>(R.id.llBaiye),
            findViewById<LinearLayout>(R.id.llChuizhi),
            findViewById<LinearLayout>(R.id.llFengchao),
            findViewById<LinearLayout>(R.id.llXianggelila),
            findViewById<LinearLayout>(R.id.llJuanlian),
            findViewById<LinearLayout>(R.id.llRousha)
        )
    }

    /**
     * Currently chosen type value; it stays -1 until notifySelectType finds a matching tag, and
     * Save sends whatever it holds.
     */
    var selectTag = -1

    override fun initView() {
        super.initView()
        // Contact.deviceTypeList must hold at least six entries, or the indexing below throws.
        selectImageViewList.indices.forEach { index ->
            selectImageViewList[index].tag = Contact.deviceTypeList[index]
            selectImageViewGroupList[index].setOnClickListener {
                val tag = selectImageViewList[index].tag
                notifySelectType(tag as Int)
            }
        }
        // Preselects the type the caller passed; with no extra, no mark is shown and selectTag
        // stays -1.
        val bleSetNormalBean = intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")
        bleSetNormalBean?.let {
            notifySelectType(it.deviceType)
        }
        //设置item大小
        val point = Point()
        windowManager.defaultDisplay.getSize(point)
        // Lays the grid out as two columns by three rows. On a 1080-pixel-wide screen each child
        // gets 540 wide; the height is a third of what is left after the toolbar's height in
        // pixels, taken from its layout (it is not measured yet).
        for (index in 0..findViewById<GridLayout>(R.id.glDeviceType).childCount - 1) {
            val childView = findViewById<GridLayout>(R.id.glDeviceType).getChildAt(index)
            val params = childView.layoutParams
            params.width = point.x / 2
            params.height = (point.y - supportFragmentManager.findFragmentById(R.id.toolbar)!!.view!!.layoutParams.height) / 3
            childView.layoutParams = params
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // Writes to the bean held by the base class and sends the whole bean, not only the
            // type.
            bleSetNormalBean.deviceType = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
        findViewById<TextView>(R.id.tvTitle).text = title
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener {
            finish()
        }
    }

    /**
     * Shows the check mark whose tag equals deviceType and hides the others; for example, if
     * deviceType matches the third tag, only that image is visible and selectTag takes its value.
     * With no match, all marks are hidden and selectTag keeps its previous value.
     */
    private fun notifySelectType(deviceType: Int) {
        selectImageViewList.forEach {
            // The tag is typed Any, and == compares it with the boxed Int by value.
            if (it.tag == deviceType) {
                it.visibility = View.VISIBLE
                selectTag = it.tag as Int
            } else {
                it.visibility = View.GONE
            }
        }
    }

    override fun getSetLayoutId() = R.layout.activity_setting_device_type
}
