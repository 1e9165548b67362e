/*
 * Shows a guide image in the device language and, when the user agrees, connects to the Bluetooth
 * device whose MAC arrives in the "bleDeviceMac" extra. A progress dialog that cannot be cancelled
 * is shown while connecting. showProgressBar posts a delayed ProgressDialog_Dismiss message
 * carrying the MAC, and handleMessage drops the connection if the dialog is still up when that
 * message fires. Password results arrive as PasswordEvent on the EventBus, which is registered in
 * init and unregistered in onDestroy. onEvent stops the timeout and then either opens
 * MainSettingActivity or asks for a password, and a new password attempt restarts the timeout.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.timely

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.evnovio.kutil.AppManager
import com.evnovio.kutil.log
import com.evnovio.kutil.view.LProgressDialog
import com.clj.fastble.data.BleDevice
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.base.BaseActivity
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.PasswordEvent
import com.example.feng.ktcurtainscontroller.ble.Bletools
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.MyDialogTool
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity

import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.internals.AnkoInternals

class GuidePagerActivity : BaseActivity(), Handler.Callback {
    private var bleSaveBean: BleSaveBean? = null

    /**
     * Passing this as the Callback routes every message to handleMessage below, on the looper of
     * the thread that first touches the handler.
     */
    val handler by lazy { Handler(this) }
    /**
     * Message what code for the connection timeout; showProgressBar sets it and handleMessage and
     * progressDismissAndRemoveMessage match on it.
     */
    val ProgressDialog_Dismiss: Int = 1
    val progressbar: LProgressDialog by lazy { LProgressDialog(this) {} }
    /**
     * This may be null, and in that case the agree button gets no listener.
     */
    val bleDeviceMac by lazy { intent.getStringExtra("bleDeviceMac") }

    override fun init() {
        super.init()
        EventBus.getDefault().register(this)//订阅对象的事件
    }

    /**
     * 显示进度条并且开启定时器
     */
    fun showProgressBar(mac: String) {
        progressbar.show()
        val msg = Message.obtain()

        msg.what = ProgressDialog_Dismiss
        msg.obj = mac
        // Removing any pending timeout first means only the newest attempt is timed. For example,
        // a retry from the password dialog gets a full Connected_TimeOut window again.
        handler.removeMessages(ProgressDialog_Dismiss)
        handler.sendMessageDelayed(msg, BluetoothService.Connected_TimeOut)
    }

    override fun initView() {
        super.initView()

        val mac = bleDeviceMac

        // Only the language code is used, so "cs" picks back_guide_cz.png. Any language not listed
        // falls back to the English image.
        val languageStr = Locale.getDefault().language
        log("language:${languageStr}")
        val ivGuide = findViewById<SubsamplingScaleImageView>(R.id.ivGuide)
        when (languageStr) {
            "en" -> ivGuide.setImage(ImageSource.asset("back_guide_en.png"))
            "es" -> ivGuide.setImage(ImageSource.asset("back_guide_es.png"))
            "de" -> ivGuide.setImage(ImageSource.asset("back_guide_de.png"))
            "zh" -> ivGuide.setImage(ImageSource.asset("back_guide_zh.png"))
            "fr" -> ivGuide.setImage(ImageSource.asset("back_guide_fr.png"))
            "it" -> ivGuide.setImage(ImageSource.asset("back_guide_it.png"))
            "el" -> ivGuide.setImage(ImageSource.asset("back_guide_el.png"))
            "uk" -> ivGuide.setImage(ImageSource.asset("back_guide_uk.png"))
            "pl" -> ivGuide.setImage(ImageSource.asset("back_guide_pl.png"))
            "sh" -> ivGuide.setImage(ImageSource.asset("back_guide_sh.png"))
            "cs" -> ivGuide.setImage(ImageSource.asset("back_guide_cz.png"))
            "da" -> ivGuide.setImage(ImageSource.asset("back_guide_da.png"))
            else -> ivGuide.setImage(ImageSource.asset("back_guide_en.png"))
        }

        findViewById<TextView>(R.id.tvTitle).text = title.toString()
        findViewById<ImageView>(R.id.ivRight).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rlLeftButton).setOnClickListener { finish() }

        progressbar.setCancelable(false)
        progressbar.setMessage(getString(R.string.connecting))

        // With no MAC, tapping agree does nothing and bleSaveBean stays null.
        mac?.let {
            findViewById<TextView>(R.id.tvAgree).setOnClickListener {
                showProgressBar(mac)
                /***连接之前手动调用断开连接，防止还没有断开连接。*******************/
                Bletools.closeConnect(mac)
                BluetoothService.instance?.bleUtils?.connect(mac)
            }
            bleSaveBean = SqlTools.findSaveBleDevice(applicationContext, mac)
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//在ui线程执行
    fun onEvent(passwordEvent: PasswordEvent) {
        // Events for other devices are ignored. So are events that arrive while another activity
        // is in front, so only the screen the user sees reacts.
        if (bleDeviceMac != passwordEvent.bleDevice.mac)
            return
        if (localClassName != AppManager.getAppManager().currentActivity().localClassName)
            return
        // Only states 1, 2, 3 and 6 are handled. Any other value leaves the dialog showing until
        // the timeout closes it.
        when (passwordEvent.passwordState) {
            1 -> {//密码正确
                progressDismissAndRemoveMessage()

                // The title goes along as lastActivity together with the device MAC.
                AnkoInternals.internalStartActivity(this, MainSettingActivity::class.java,
                        arrayOf<Pair<String, Any?>>(Pair("lastActivity", title), Pair("bleDeviceMac", bleDeviceMac)))
                setResult(Activity.RESULT_OK)
                finish()
            }
            // State 2 only stops the progress and timeout, with no further action.
            2 -> {
                progressDismissAndRemoveMessage()
            }
            3 -> {//密码错误
                progressDismissAndRemoveMessage()
                Toast.makeText(this@GuidePagerActivity, "${passwordEvent.bleDevice.name}:${getString(R.string.passwordErr)}", Toast.LENGTH_SHORT)
                        .show()
                showPasswordDialog(this@GuidePagerActivity, passwordEvent.bleDevice)
            }
            6 -> {//需要输入密码
                progressDismissAndRemoveMessage()
                Toast.makeText(this@GuidePagerActivity, "${passwordEvent.bleDevice.name}:${getString(R.string.passwordTitle)}", Toast.LENGTH_SHORT)
                        .show()
                showPasswordDialog(this@GuidePagerActivity, passwordEvent.bleDevice)
            }
        }

    }

    /**
     * Both steps are needed. Dismissing alone would leave the delayed message pending, and it
     * could later close the connection while a newer progress dialog is showing.
     */
    private fun progressDismissAndRemoveMessage() {
        progressbar.dismiss()
        handler.removeMessages(ProgressDialog_Dismiss)
    }

    /**
     * 显示输入密码对话框
     */
    private fun showPasswordDialog(context: Context, bleDevice: BleDevice) {
        // When the dialog's callback runs, it shows the progress dialog again and restarts the
        // timeout for this device's MAC.
        MyDialogTool.showInputPasswordInputDialog(context, bleDevice,
                {
                    showProgressBar(bleDevice.mac)
                }, Contact.command_Head_Type_PassWord, false)
                .show()
    }

    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            ProgressDialog_Dismiss -> {
                // The cast holds because showProgressBar is the only place that sends this what
                // code, and it always puts the MAC in obj.
                var mac = msg.obj as String
                // If a password event has already dismissed the dialog, the timeout does nothing.
                // That keeps an active connection from being closed.
                if (progressbar.isShowing) {
                    Bletools.closeConnect(mac)
                    Log.i("GuideActivity", "连接超时,自动断开连接")
                    progressbar.dismiss()
                    Toast.makeText(this@GuidePagerActivity, getString(R.string.progressErr), Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
        // Returning false lets Handler also run its own handleMessage after this callback.
        return false
    }

    override fun getSetLayoutId(): Int {
        return R.layout.activity_guide
    }

}
