/*
 * Shows a device's timing entries in a list and lets the user add, edit, delete or switch them
 * over BLE. Taps and switch changes set a pending flag and a target index, then a command goes to
 * the device or to SettingTimingConfigActivity. The reply comes back as a
 * NotifyDeviceRequestEvent, which clears the flags and updates the stored bean or asks the device
 * for its settings again. A BleTimingEvent rebuilds the list from bleSetNormalBean. A delayed
 * Handler message releases a delete that gets no reply within 3 seconds.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.view.DialogTools
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.adapter.SettingTimingListRecyclerAdapter
import com.example.feng.ktcurtainscontroller.base.BaseReceiveSettingActivity
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.BleTimingEvent
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

/**
 * function   :计时列表
 */
class SettingTimingListActivity : BaseReceiveSettingActivity(), Handler.Callback {

    /**
     * Switch state waiting for the device to confirm; it is written into the timing entry only
     * when a success reply arrives.
     */
    var isSwitchCheck = false

    val TIMING_CONFIG_REQUEST = 0x53

    val DeleteTiming_MSG = 888

    /**
     * The activity is its own Handler.Callback, so delete-timeout messages arrive in
     * handleMessage.
     */
    val mHandler : Handler by lazy {
        Handler(this)
    }

    /**
     * False in deletePermission or editPermission means a command is waiting for the device's
     * reply.
     */
    var deleteTimingPosition = -1
    var deletePermission = true
    var editPermission = true
    var editTimingPosition = -1
    val timingAdapter : SettingTimingListRecyclerAdapter by lazy {
        // The callback's position counts from 1; position 3 maps to list index 2 and is also sent
        // as the command's first byte.
        SettingTimingListRecyclerAdapter(bleSetNormalBean?.bleDevice, { position ->
            DialogTools.showOneSelectDialog(this, arrayOf(getString(R.string.edit), getString(R.string.delete)).toMutableList(), getString(R.string.timingOperation), { _, action ->//弹出编辑或删除选择框
                if (action == 0) {//表示编辑
                    // permissionInspect only looks at deletePermission, so both actions are
                    // refused while a delete is waiting.
                    if (!permissionInspect()) return@showOneSelectDialog //当不能编辑则return
                    goaAddTimingActivity(position, false)//进入编辑界面
                }
                if (action == 1) {//表示删除
                    if (!permissionInspect()) return@showOneSelectDialog //当不能编辑则return
                    deletePermission = false//删除权限
                    val message = Message.obtain()
                    message.what = DeleteTiming_MSG
                    message.arg1 = position
                    // Removing an earlier timeout first leaves only one 3000 ms timer running for
                    // the latest delete.
                    mHandler.removeMessages(DeleteTiming_MSG)
                    mHandler.sendMessageDelayed(message, 3000)
                    deleteTimingPosition = position - 1//记录被删除的位置
                    // Sends a 7-byte timing command whose first byte is the 1-based position.
                    AgreementCommand.sendTimingCommand(bleSetNormalBean!!.bleDevice, byteArrayOf(position.toByte(), 0x01, 0x00, 0x00, 0x00, 0x00, 0x00))//删除计时指令发送
                }
            }, R.color.colorPrimaryDark)

        }, { position, isChecked ->//切换计时开关
            editPermission = false
            // Stored as a list index and used on success to update timingList[editTimingPosition]
            // with the new switch state.
            editTimingPosition = position - 1
            // No command is sent here; this callback only marks an edit as pending, and onEvent
            // applies it when the reply comes.
            isSwitchCheck = isChecked
        })
    }


    override fun initToolbar() {
        super.initToolbar()
        //右上角添加
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<TextView>(R.id.tvRight).text = getString(R.string.add)
        findViewById<TextView>(R.id.tvRight).setOnClickListener {
            // A new entry gets the next 1-based position, so with 3 entries it opens position 4.
            if (permissionInspect()) goaAddTimingActivity(timingAdapter.dataList.size + 1, true)//用来实现计时点是否可再添加的方法
        }
    }

    override fun sonActivityOnResume() {
        super.sonActivityOnResume()
        // Reloads from the bean on resume, so the list catches changes made while another screen
        // was in front.
        notifyTimingData()
    }

    override fun initView() {
        super.initView()
        // Registered here and unregistered in sonActivityOnDestroy, so both onEvent handlers only
        // run during that span.
        EventBus.getDefault().register(this)
        findViewById<RecyclerView>(R.id.rvTiming).adapter = timingAdapter
        notifyTimingData()
        //如果数据为空，则显示初始化界面，点击跳转到添加界面
        findViewById<LinearLayout>(R.id.llEmptyIcon).setOnClickListener {
            goaAddTimingActivity(1, true)//新增计时点
        }
    }

    override fun sonActivityOnDestroy() {
        super.sonActivityOnDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * 跳转至添加界面
     */
    fun goaAddTimingActivity(timingPosition: Int, isAdd: Boolean) {
        // At most 4 entries can be added; editing skips this limit.
        if (timingAdapter.dataList.size == 4 && isAdd) {//计时点新增的时候才做此判断
            Toast.makeText(this, getString(R.string.timingNumberErr), Toast.LENGTH_SHORT).show()
            return
        }
        val mac = bleSetNormalBean?.bleDevice?.mac
        // The config screen receives the MAC and looks up the device by it; a RESULT_OK from it is
        // handled in onActivityResult.
        startActivityForResult<SettingTimingConfigActivity>(TIMING_CONFIG_REQUEST, "bleDeviceMac" to mac, "activitySetType" to Contact.command_Head_Type_Timing, "lastActivity" to title, "timingPosition" to timingPosition, "isAdd" to isAdd)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent) {
        // Replies are ignored unless an edit or a delete is waiting.
        if (!deletePermission || !editPermission) {//如果有删除或编辑动作时才进入此判断
            if (notifyDeviceRequestEvent.bleDevice.mac != bleSetNormalBean?.bleDevice?.mac) return
            // Byte 1 must be the timing type, and byte 3 holds the result code checked below.
            if (notifyDeviceRequestEvent.data[1] != Contact.command_Head_Type_Timing) return//类型不一致的不做处理
            // Edit is checked before delete, so if both are waiting, one success reply settles
            // only the edit.
            if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese && !editPermission) {//编辑回传成功,且是属于编辑事件的回传
                editPermission = true
                bleSetNormalBean!!.timingList[editTimingPosition].timingState = isSwitchCheck
                // The changed bean is saved back into BleUtils.correspondBleList.
                BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList, bleSetNormalBean!!)//更新到设备数据表
                editTimingPosition = -1
            } else if (notifyDeviceRequestEvent.data[3] == Contact.command_Notify_Content_Succese && !deletePermission) {//删除回传
                deletePermission = true
                mHandler.removeMessages(DeleteTiming_MSG)
                // The row is not removed here; the device is asked for its settings again instead.
                AgreementCommand.sendFindSetCommand(bleSetNormalBean!!.bleDevice)
                Toast.makeText(this, "删除成功", Toast.LENGTH_SHORT).show()
                deleteTimingPosition = -1
            } else {
                editPermission = true
                deletePermission = true
                deleteTimingPosition = -1
                Log.i("BaseSettingActivity", "检查notify回传的数据是否出错！")
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //从子界面返回
        if (requestCode == TIMING_CONFIG_REQUEST && resultCode == Activity.RESULT_OK) {//计时配置保存的
            // After a saved configuration the device is queried again, so the list shows what the
            // device reports.
            AgreementCommand.sendFindSetCommand(bleSetNormalBean!!.bleDevice)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(bleTimingEvent: BleTimingEvent) {
        if (bleTimingEvent.bleDevice.mac != bleSetNormalBean?.bleDevice?.mac) return
        //如果当前界面与当前界面不一致不处理
        if (localClassName != AppManager.getAppManager().currentActivity().localClassName) return
        notifyDataSetChanged()
        notifyTimingData()
    }

    /**
     * 判断删除命令是否超时。
     */
    override fun handleMessage(msg: Message): Boolean {
        // Runs only if no success reply removed the message within 3 seconds; the pending delete
        // is released so the user can act again.
        if (msg.what == DeleteTiming_MSG) {
            Toast.makeText(this, "删除超时", Toast.LENGTH_SHORT).show()
            deletePermission = true
            deleteTimingPosition = -1
        }
        return false
    }

    /**
     * 重新刷新计时列表
     */
    private fun notifyTimingData() {
        //刷新固件回传数据
        timingAdapter.dataList.clear()
        // With no bean the list stays empty and the empty view is shown.
        bleSetNormalBean?.let { timingAdapter.dataList.addAll(it.timingList) }
        timingAdapter.notifyDataSetChanged()
        // The empty view appears only with zero entries; tapping it adds at position 1.
        if (timingAdapter.dataList.size == 0) {
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llEmptyIcon).visibility = View.GONE
        }
    }

    /**
     * 功能:进行可否编辑和删除的判断
     * @return -- true 可编辑
     */
    fun permissionInspect(): Boolean {
        // Only a pending delete blocks actions; a pending switch edit does not.
        if (!deletePermission) {
            Toast.makeText(this, getString(R.string.timingErr), Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    override fun getSetLayoutId() = R.layout.activity_setting_timing
}
