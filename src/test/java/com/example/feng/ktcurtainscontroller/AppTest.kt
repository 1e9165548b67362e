package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.clj.fastble.BleManager
import com.evnovio.kutil.AppManager
import com.evnovio.kutil.PermissionTool
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.tool.SqlTools
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.CurtainMotor
import java.time.Duration

/**
 * The host's part for every test: Bluetooth on, permissions granted, stand-in curtains in range,
 * activities and the service created when the app asks for them, all torn down afterwards.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    private val controllers = LinkedHashMap<Activity, ActivityController<out Activity>>()
    private var service: ServiceController<BluetoothService>? = null
    private val motors = ArrayList<CurtainMotor>()

    @Before
    fun hostUp() {
        shadowOf(app).grantPermissions(*PERMISSIONS)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    @After
    fun hostDown() {
        controllers.values.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        runCatching { service?.destroy() }
        BleManager.getInstance().destroy()
        motors.forEach { it.leaveRange() }
        idle(100)
        BleUtils.connectedBleList.clear()
        BleUtils.correspondBleList.clear()
        BleUtils.scanDeviceInfoList.clear()
        SqlTools.saveBleDeviceList.clear()
        AppManager.getAppManager().finishAllActivity()
        PermissionTool.notPermission = 0
    }

    fun motor(name: String = "Curtain-1", mac: String = "11:22:33:44:55:66", password: Int = 1234) =
        CurtainMotor(name, mac, password).also { motors.add(it); it.comeIntoRange() }

    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent(app, cls)): T =
        Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get()

    /** Opens the activity the app asked for last, as the system would. */
    fun openNext(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        return open(Class.forName(intent.component!!.className) as Class<Activity>, intent).also { idle() }
    }

    /** Starts the app from its launcher activity as a user would: splash, then MainActivity and its service. */
    fun startApp(): MainActivity {
        open(SplashActivity::class.java)
        idle(2000)
        val main = openNext() as MainActivity
        startRequestedService()
        idle(1000)
        return main
    }

    /** Creates BluetoothService if the app asked for it (Robolectric only records startService). */
    fun startRequestedService(): BluetoothService? {
        val intent = shadowOf(app).nextStartedService ?: return BluetoothService.instance
        if (BluetoothService.instance == null) {
            service = Robolectric.buildService(BluetoothService::class.java, intent).create()
        }
        return BluetoothService.instance
    }

    /** The system's part when a child has finished: it is destroyed and its result handed back. */
    fun returnResult(parent: Activity, child: Activity) {
        controllers.remove(child)?.pause()?.stop()?.destroy()
        val shadow = shadowOf(child)
        shadowOf(parent).receiveResult(child.intent, shadow.resultCode, shadow.resultIntent)
        idle()
    }

    /** The user comes back to [activity] from a screen it opened. */
    fun comeBack(activity: Activity) {
        controllers[activity]!!.pause().stop().restart().resume()
        idle()
    }

    /** Drags the curtain picture down by [percent] (5 px each; the first move is not counted), through the activity. */
    fun drag(activity: Activity, percent: Int) {
        val at = IntArray(2).also { activity.findViewById<View>(R.id.flTouchControl).getLocationInWindow(it) }
        val x = at[0] + 20f
        val y = at[1] + 20f + if (percent < 0) -10 else 10
        listOf(MotionEvent.ACTION_DOWN to at[1] + 20f, MotionEvent.ACTION_MOVE to y, MotionEvent.ACTION_MOVE to y + percent * 5,
            MotionEvent.ACTION_UP to y + percent * 5).forEach { (action, to) ->
            activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, to, 0))
        }
    }

    fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

    /** Starts the app with these curtains saved, as pairing leaves them: it connects them by itself. */
    fun startAppWith(vararg curtains: CurtainMotor): MainActivity {
        curtains.forEach { BleDAOFactory.getBleBeanDAOInstance(app).insert(BleSaveBean(it.name, it.mac, it.password)) }
        return startApp().also { idle(2000) }
    }

    fun rows(activity: Activity, id: Int): RecyclerView = activity.findViewById<RecyclerView>(id).also { idle() }

    fun rowTexts(list: RecyclerView, textId: Int) =
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(textId).text.toString() }

    /** The text of a settings row (its tvSettingState). */
    fun rowState(activity: Activity, rowId: Int): String =
        activity.findViewById<View>(rowId).findViewById<TextView>(R.id.tvSettingState).text.toString()

    /** Types into the edit dialog shown last and presses OK. */
    fun enterText(text: String) {
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle(1000)
    }

    /** Picks an item of the list dialog (material-dialogs) shown last, and returns that dialog. */
    fun chooseItem(position: Int): MaterialDialog = (ShadowDialog.getLatestDialog() as MaterialDialog).also {
        idle()
        it.recyclerView.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    companion object {
        val PERMISSIONS = arrayOf(
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_SCAN",
            "android.permission.BLUETOOTH_CONNECT"
        )
    }
}
