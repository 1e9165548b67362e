/*
 * Shows one switch for the device's direction setting and sends the setting on Save. initView
 * seeds selectTag from the base class's bleSetNormalBean, where 1 shows the switch checked and any
 * other value unchecked. The listener then keeps selectTag at 1 or 0 as the switch moves. The Save
 * handler writes it back to the bean's direction and sends the whole bean with
 * AgreementCommand.sendFrequentlySetCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingDirectionSwitchActivity : BaseSettingActivity() {

    /**
     * Pending direction value, written to the bean only by the Save handler.
     */
    var selectTag = 0

    override fun initView() {
        super.initView()
        selectTag = bleSetNormalBean.direction
        findViewById<View>(R.id.rlDirectionSwitch).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text =
            getString(R.string.directionSwitch)
        findViewById<View>(R.id.rlDirectionSwitch).findViewById<Switch>(app.Smartblind.R.id.switchItem).apply {
            isChecked = selectTag == 1
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectTag = 1
                } else {
                    selectTag = 0
                }
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            bleSetNormalBean.direction = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }

    override fun getSetLayoutId() = R.layout.activity_setting_direction
}
