/*
 * Lets the user edit a curtain device's length, diameter and speed, shows the run time those
 * values give, and sends them to the device on save. initView copies the three values from
 * bleSetNormalBean into working fields. The length dialog, the diameter list, the seek bar and the
 * +/- buttons each change a field and then call refreshSpeed. Only the tvRight click writes the
 * fields back into bleSetNormalBean and sends it with AgreementCommand.sendFrequentlySetCommand,
 * so edits left unsaved never reach the bean.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting

import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseSettingActivity
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.xw.repo.BubbleSeekBar
import kotlinx.android.synthetic.main.activity_setting_speed.*

class SettingSpeedActivity : BaseSettingActivity(), BubbleSeekBar.OnProgressChangedListener {

    override fun getSetLayoutId(): Int = R.layout.activity_setting_speed

    // Set in initView, before refreshSpeed first runs; refreshSpeed writes nothing while this is
    // null.
    var moveTimeTextView: TextView?=null
    // These three working copies hold unsaved edits until tvRight is clicked.
    var currentDeviceLength: Int =0
    var currentDeviceDiameter: Int =0
    var currentDeviceSpeed: Int = 0


    override fun initView() {
        super.initView()
        currentDeviceLength= bleSetNormalBean.deviceLength
        currentDeviceDiameter = bleSetNormalBean.deviceDiameter
        currentDeviceSpeed= bleSetNormalBean.deviceSpeed

        rlDeviceLength.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.deviceLength)
        rlDeviceLength.findViewById<TextView>(app.Smartblind.R.id.tvSettingState).text = "${currentDeviceLength}mm"
        rlDeviceLength.setOnClickListener {
            DialogTools.showEditDialog( this, getString(R.string.settingDeviceLength),bleSetNormalBean.deviceLength.toString(),
                InputType.TYPE_CLASS_NUMBER,-1,{editText->
                    currentDeviceLength = if (editText.text.toString().isEmpty()){
                        // A blank entry sets the length to 0 and does not keep the old value.
                        0
                    }else{
                        // Too many digits for an int keep the length as it was.
                        editText.text.toString().toIntOrNull() ?: currentDeviceLength
                    }
                    rlDeviceLength.findViewById<TextView>(app.Smartblind.R.id.tvSettingState).text = "${currentDeviceLength}mm"
                    refreshSpeed()
                },{})

        }

        rlDeviceDiameter.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.deviceDiameter)
        rlDeviceDiameter.findViewById<TextView>(app.Smartblind.R.id.tvSettingState).text = "${currentDeviceDiameter}mm"
        rlDeviceDiameter.setOnClickListener {
            // The list offers only these three numeric strings, so parseInt always gets a number
            // here.
            DialogTools.showOneSelectDialog(this, arrayListOf("13","18","29"), getString(R.string.deviceDiameter),  {s,i->
                currentDeviceDiameter = Integer.parseInt(s.toString())
                rlDeviceDiameter.findViewById<TextView>(app.Smartblind.R.id.tvSettingState).text = "${currentDeviceDiameter}mm"
                refreshSpeed()
            },R.color.colorPrimaryDark)
        }

        //运行时间
        rlMoveTime.findViewById<TextView>(app.Smartblind.R.id.tvItemName).text = getString(R.string.moveTime)
        moveTimeTextView = rlMoveTime.findViewById<TextView>(app.Smartblind.R.id.tvSettingState)?.apply {
            textSize = 16f
        }
        // Shows the run time for the stored values before the user edits anything.
        refreshSpeed()


        //自定义seekbar
        bbsSpeed.setOnProgressChangedListener(this)
        // The seek bar starts at the speed stored in the bean.
        bbsSpeed.progress = currentDeviceSpeed
        ivSeekbarAdd.setOnClickListener {
            // The plus button stops at 40. At the limit it returns early and skips the refresh.
            if (bbsSpeed.progress >= 40) return@setOnClickListener else bbsSpeed.progress++
            currentDeviceSpeed = bbsSpeed.progress
            refreshSpeed()
        }
        ivSeekbarReduce.setOnClickListener {
            // The minus button stops at 0, the same way the plus button stops at 40.
            if (bbsSpeed.progress <= 0) return@setOnClickListener else bbsSpeed.progress--
            currentDeviceSpeed = bbsSpeed.progress
            refreshSpeed()
        }
        tvRight.setOnClickListener {

            bleSetNormalBean.deviceSpeed = currentDeviceSpeed
            bleSetNormalBean.deviceDiameter = currentDeviceDiameter
            bleSetNormalBean.deviceLength = currentDeviceLength
            // All three values are written into the bean before one command sends them together.
            AgreementCommand.sendFrequentlySetCommand(bleSetNormalBean)
        }

    }

    fun refreshSpeed(){
        // Diameter is passed as a Double and the other two values as Ints. The result is followed
        // by the seconds string, for example 12 plus the seconds text.
        moveTimeTextView?.text =  "${MyTimeSetTool.calculationSpeedTime(currentDeviceLength,currentDeviceDiameter.toDouble(),currentDeviceSpeed)}${getString(R.string.second)}"
    }

    override fun initToolbar() {
        super.initToolbar()
        // The icon slot is hidden, so tvRight shows the save label.
        ivRight.visibility = View.GONE
        tvRight.text = getString(R.string.save)
    }

    override fun onProgressChanged(
        bubbleSeekBar: BubbleSeekBar?,
        progress: Int,
        progressFloat: Float,
        fromUser: Boolean
    ) {
        // Each reported progress value becomes the working speed and redraws the run time.
        currentDeviceSpeed = progress
        refreshSpeed()
    }

    // Nothing happens here, so onProgressChanged alone drives updates from the seek bar.
    override fun getProgressOnActionUp(
        bubbleSeekBar: BubbleSeekBar?,
        progress: Int,
        progressFloat: Float
    ) {
    }

    override fun getProgressOnFinally(
        bubbleSeekBar: BubbleSeekBar?,
        progress: Int,
        progressFloat: Float,
        fromUser: Boolean
    ) {
    }
}
