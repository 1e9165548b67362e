/*
 * Shows one scene device at the position passed in and returns the chosen position to
 * SceneDeviceActivity. On save, bleSetNormalBean is checked with MyBleConfigInspect.limitInspect,
 * and a failed check shows a toast and keeps the screen open. A passing check echoes the incoming
 * bleDeviceMac and deviceIndex and adds the fragment's currentProgress, so the caller can write it
 * back to the entry it sent.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseControlActivity
import com.example.feng.ktcurtainscontroller.tool.MyBleConfigInspect

class SceneDeviceControlActivity : BaseControlActivity() {
    override fun getSetLayoutId(): Int = R.layout.activity_scene_device_control

    override fun initView() {
        super.initView()

        // Sets the control UI to the stored percent position, or to 0 when the extra is missing.
        // Nothing happens if controlFragment is null.
        controlFragment?.notifyDeviceUi(intent.getIntExtra("devicePercentPosition", 0))
    }

    override fun initToolbar() {
        super.initToolbar()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.save)
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            //判断当前控制设备百分比对应下标是否合法
            if (!MyBleConfigInspect.limitInspect(bleSetNormalBean)){
                val sceErrLimit = getString(R.string.sceneErr_limit)
                Toast.makeText(this, sceErrLimit, Toast.LENGTH_SHORT).apply {
                    show()
                }
                return@setOnClickListener
            }
            val intent = Intent()
            intent.putExtra("bleDeviceMac", this@SceneDeviceControlActivity.intent.getStringExtra("bleDeviceMac"))
            // deviceIndex goes back unchanged, and its -1 default makes SceneDeviceActivity drop
            // the result.
            intent.putExtra("deviceIndex", this@SceneDeviceControlActivity.intent.getIntExtra("deviceIndex", -1))
            intent.putExtra("devicePercentPosition", controlFragment?.currentProgress)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
