/*
 * Shows one switch for the device's operation setting and sends the setting on Save, with the
 * mapping inverted against the stored value: a stored 0 shows the switch checked, any other value
 * unchecked, and unchecking stores 1. initView seeds selectTag from the base class's
 * bleSetNormalBean, and the listener keeps it in step. The Save handler copies it into
 * operationSwitch and sends the whole bean with AgreementCommand.sendFrequentlySetCommand.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.view.View
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingOperationSwitchActivity : BaseSettingActivity() {

    /**
     * Pending value, written to the bean only by the Save handler.
     */
    var selectTag = 0

    override fun initView() {
        super.initView()
        selectTag = bleSetNormalBean.operationSwitch
        findViewById<View>(R.id.rlOperation).findViewById<TextView>(app.Smartblind.R.id.tvItemName).text =
            getString(R.string.operationSwitch)
        findViewById<View>(R.id.rlOperation).findViewById<Switch>(app.Smartblind.R.id.switchItem).apply {
            isChecked = selectTag == 0
            setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectTag = 0
                } else {
                    selectTag = 1
                }
            }
        }
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            bleSetNormalBean.operationSwitch = selectTag
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }
    }

    override fun getSetLayoutId() = R.layout.activity_setting_operation_switch
}
