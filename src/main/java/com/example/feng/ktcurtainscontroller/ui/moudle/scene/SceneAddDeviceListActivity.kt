/*
 * Lists connected BLE devices that are not yet in a scene, lets the user pick one, and returns
 * that device with a chosen position to the calling screen. initView loads the scene's existing
 * operations from the "sceneData" extra, attaches the adapter and then runs refreshData, which
 * drops devices already in the scene by matching MAC addresses. Picking a row opens
 * SceneDeviceControlActivity. Its result comes back through onActivityResult, which looks up the
 * saved device and finishes with a SceneOperationBean.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.scene

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SceneAddDeviceRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.tool.SqlTools

import org.jetbrains.anko.startActivityForResult

class SceneAddDeviceListActivity : BaseActivity() {
    /**
     * 场景编辑中需要被添加到场景中的 数据
     * */
    var sceneOperationBean: SceneOperationBean? = null
    /**
     * Request code for SceneDeviceControlActivity; onActivityResult acts only when the returned
     * code equals this value and the result is RESULT_OK.
     */
    val CHANGED_DEVICE_POSITION_MODE = 888
    /**
     * 已经添加到场景中的操作数据
     * */
    val addedOperationArray = arrayListOf<SceneOperationBean>()
    /**
     * 可以 被添加到场景中的 数据
     * */
    val uiOperationArray = arrayListOf<BleDeviceBean>()
    /**
     * 添加单个设备进场景列表
     * */
    private val addDeviceAdapter = SceneAddDeviceRecyclerAdapter {
        //选择添加设备之后 ====调转ui 确定添加多少 /无比例调
        startActivityForResult<SceneDeviceControlActivity>(
            CHANGED_DEVICE_POSITION_MODE,
            "lastActivity" to title,
            "bleDeviceMac" to it.bleSetNormalBean.bleDevice.mac,
            "devicePercentPosition" to 0
        )
    }

    override fun getSetLayoutId(): Int = R.layout.activity_scene_device_add
    override fun initView() {
        super.initView()
        // Cleared first so that a repeated initView call does not add the scene's operations
        // twice.
        addedOperationArray.clear()
        val sceneBean = intent.getParcelableExtra<SceneBean>("sceneData")
        sceneBean?.sceneOperationBeans?.let {
            addedOperationArray.addAll(it)
        }
        findViewById<RecyclerView>(R.id.rvSceneAddDevice).adapter = addDeviceAdapter
        refreshData()
    }

    override fun initToolbar() {
        super.initToolbar()
        // Both right-side toolbar controls are hidden, so this screen offers no toolbar action.
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).visibility = View.GONE
    }

    /**
     * 过滤已经被添加到场景中的数据 刷新数据
     * */
    private fun refreshData() {
        // Starts from every device in BleUtils.correspondBleList. For example, if the list holds
        // A, B and C and the scene already holds B, the adapter ends up showing A and C.
        uiOperationArray.addAll(BleUtils.correspondBleList)
        //过滤
        for (addedOperationBean in addedOperationArray) {
            for (bleDeviceBean in BleUtils.correspondBleList) {
                // Devices are matched on MAC address alone.
                if (bleDeviceBean.bleDevice.mac == addedOperationBean.bleDevice?.bleMac) {
                    uiOperationArray.remove(bleDeviceBean)
                }
            }
        }
        addDeviceAdapter.dataList.clear()
        addDeviceAdapter.dataList.addAll(uiOperationArray)
        addDeviceAdapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == CHANGED_DEVICE_POSITION_MODE && resultCode == Activity.RESULT_OK) {
            val addDeviceMac = data!!.getStringExtra("bleDeviceMac")
            //数据库查询到需要被添加的设备
            val findSaveBleDevice = SqlTools.findSaveBleDevice(this, addDeviceMac)
            // If the database has no matching device, sceneOperationBean keeps its earlier value
            // (null unless set before), and that value is still returned.
            findSaveBleDevice?.let {
                sceneOperationBean = SceneOperationBean(
                    findSaveBleDevice,
                    data.getIntExtra("devicePercentPosition", 0)
                )
            }
            val intent = Intent()
            intent.putExtra("sceneOperationBean", sceneOperationBean)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

}
