/*
 * Base for setting screens that take a BleSetNormalBean and a setting type byte from the intent,
 * then wait for the device's reply on EventBus. Replies for this device whose header byte at index
 * 1 equals activitySetType are first offered to limitSettingImpl. Other frames are judged by the
 * status byte at index 3: success stores the bean in correspondBleList and closes the screen, and
 * failure shows a toast. The activity stays registered with EventBus from onCreate to onDestroy.
 */
package com.example.feng.ktcurtainscontroller.base

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.log
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.event.NotifyDeviceRequestEvent
import com.example.feng.ktcurtainscontroller.remote.Contact

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 设置界面的父类。
 * 1、获取BleSetNormalBean
 * 2、处理设备对设置指令的回复，失败时弹窗提示。
 */
abstract class BaseSettingActivity : AppCompatActivity() {
    //所有相关设置Activity都需要一个BleSetNormalBean
    val bleSetNormalBean by lazy { intent.getParcelableExtra<BleSetNormalBean>("bleSetNormalBean")!! }
    val activitySetType by lazy {
        // This is -1 when the extra is missing; a reply matches only if its header byte equals
        // this value.
        intent.getByteExtra("activitySetType", -1)
    }

    override fun onResume() {
        super.onResume()
    }

    val activity_Tag by lazy { javaClass.simpleName }

    override fun onCreate(savedInstanceState: Bundle?) {
     super.onCreate(savedInstanceState)
        setContentView(getSetLayoutId())
        AppManager.getAppManager().addActivity(this)
        EventBus.getDefault().register(this)
        log(this,activity_Tag)
        init()
        initData()
        initToolbar()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        onActivityDestroy()
        AppManager.getAppManager().finishActivity(this)
        EventBus.getDefault().unregister(this)
    }

    //处理设备对设置指令的回复
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(notifyDeviceRequestEvent: NotifyDeviceRequestEvent){
        //mac对应上了的同时还有头帧一致
        if (notifyDeviceRequestEvent.bleDevice.mac == bleSetNormalBean.bleDevice.mac) {
            // Reply frames must hold at least four bytes, since indexes 1 and 3 are read. Limit
            // frames reach limitSettingImpl only when activitySetType equals
            // command_Head_Type_LimitOrReset, because this header check runs first.
            if (notifyDeviceRequestEvent.data[1] ==  activitySetType) {
                //这里自己无论如何都要检查一遍的
                if (limitSettingImpl(notifyDeviceRequestEvent.data)){//限位设置回复处理函数部分
                    return//处理了就直接back
                }
                //根据状态byte处理
                when(notifyDeviceRequestEvent.data[3]){
                    Contact.command_Notify_Content_Succese->{
                        //设置成功后保存
                        BleSetNormalBean.addOrUpdataBleDeviceBean(
                            BleUtils.correspondBleList,
                            bleSetNormalBean
                        )
                        finish()
                    }
                    Contact.command_Notify_Content_Failure->{
                        Toast.makeText(
                            this,
                            getString(R.string.error_Hint1),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Returns true for every frame with the limit header, even for statuses it takes no action on,
     * such as the login one, so the caller skips the general status handling. For example, a limit
     * frame with the success status saves the bean and finishes, while one with an unlisted status
     * does nothing but still returns true.
     */
    fun limitSettingImpl(data : ByteArray): Boolean {
        //回复帧
        if (data[1] == Contact.command_Head_Type_LimitOrReset){
            //判断限位设置的状态
            when(data[3]){
                Contact.command_Notify_Content_Limit_Set_Login->{
                }
                Contact.command_Notify_Content_Limit_Set_Succese->{
                    BleSetNormalBean.addOrUpdataBleDeviceBean(BleUtils.correspondBleList,bleSetNormalBean)
                    finish()
                }
                Contact.command_Notify_Content_Limit_Set_Failure->{
                    Toast.makeText(this,getString(R.string.limitErr2),Toast.LENGTH_SHORT).show()
                    finish()
                }
                Contact.command_Notify_Content_Limit_Set_TimeOut->{//蓝牙断开或者超时这些都应该关闭吧
                    Toast.makeText(this,getString(R.string.limitErr),Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            return true
        }
        return false
    }

    //设置布局id
    abstract fun getSetLayoutId(): Int

    protected open fun init(){}

    protected fun initData() {
    }

    protected open fun initToolbar() {}

    protected open fun initView() {}

    protected open fun onActivityDestroy() {
    }
}
