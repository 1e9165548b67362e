/*
 * Robolectric tests of how the app starts, lists saved curtains, scans, pairs and keeps simulated
 * curtain motors connected, all run through the shared AppTest helpers. Each test puts motors in
 * range or seeds the saved-device table, starts the app, drives screens by clicks and dialog
 * choices, and runs the main looper with idle before checking the UI or the motor. Connections and
 * scan state are read from the static lists on BleUtils and from the BluetoothService instance's
 * bleUtils. Timed behaviour, such as the retries, the pairing time-out and the scan's 15 second
 * close, is checked by running the looper just short of the limit and then just past it.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.tool.MyTimeSetTool
import com.example.feng.ktcurtainscontroller.tool.TextTool
import com.example.feng.ktcurtainscontroller.service.BluetoothService
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.SplashActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.GuidePagerActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyScanActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import standin.CurtainMotor

/** Start, saved devices, scan, pair, stay connected. */
class ConnectTest : AppTest() {

    /**
     * Looked up from the DAO factory on every access. Tests use it to seed saved curtains before
     * start and to check what pairing or deletion wrote.
     */
    private val dao get() = BleDAOFactory.getBleBeanDAOInstance(app)

    @Test
    fun startOpensMainAndScansWhileBluetoothIsOn() {
        // One motor is in range before start, so the scan the app begins on launch finds exactly
        // its address.
        val motor = motor()
        val main = startApp()
        val bleUtils = BluetoothService.instance!!.bleUtils
        assertTrue(bleUtils.isScanning())
        assertEquals(listOf(motor.mac), BleUtils.scanDeviceInfoList.map { it.mac })
        assertEquals(main.getString(R.string.timelyControl), main.findViewById<TextView>(R.id.tvTitle).text)

        // The shadow adapter is switched off and the state broadcast is sent by hand. The scan is
        // expected to stop on STATE_OFF and to start again on STATE_ON, each time once the looper
        // has run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertFalse(bleUtils.isScanning())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()
        assertTrue(bleUtils.isScanning())
    }

    @Test
    fun beforeAndroid12BluetoothOffIsAskedToBeTurnedOn() {
        // Forcing SDK_INT to 30 puts the app on the older path, where an adapter that is off leads
        // it to start an ACTION_REQUEST_ENABLE activity.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_CONNECT") // not a permission there
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        startApp()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun aMissingPermissionIsAskedForAndTheTenthMissFinishesWithAHint() {
        shadowOf(app).denyPermissions("android.permission.BLUETOOTH_SCAN")
        val splash = open(SplashActivity::class.java)
        idle(2000)
        // After the splash delay, the missing scan permission brings a request with code 333, and
        // the main screen is not started.
        assertEquals(333, shadowOf(splash).lastRequestedPermission.requestCode)
        assertNotEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        // The system answers each request: denied. Each answer makes the app check and ask again.
        val denied = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMISSIONS)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(PERMISSIONS.size) { PackageManager.PERMISSION_DENIED })
        // The first request counts as one check. Eight denied answers make nine checks and the
        // splash stays open; the ninth answer is the tenth miss, after which it finishes and shows
        // the permission hint.
        repeat(8) {
            shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", 333, Activity.RESULT_OK, denied)
        }
        assertFalse(splash.isFinishing)
        shadowOf(splash).internalCallDispatchActivityResult("@android:requestPermissions:", 333, Activity.RESULT_OK, denied)
        assertTrue(splash.isFinishing)
        assertEquals(splash.getString(R.string.permissionHint), toast())
    }

    @Test
    fun savedCurtainsShowTheirStateAndOneNotConnectedOffersConnectOrDelete() {
        dao.insert(BleSaveBean("Kitchen", "AA:BB:CC:DD:EE:01", 1111))
        val main = startApp()
        val list = rows(main, R.id.rvSaveDeviceList)
        assertEquals(listOf("Kitchen"), rowTexts(list, R.id.tvDeviceName))
        assertEquals(listOf(main.getString(R.string.dontConnect)), rowTexts(list, R.id.tvDeviceState))

        // Tapping a row that is not connected opens a two-item choice: item 0 leads to the guide
        // page to connect, and item 1 deletes the record.
        list.getChildAt(0).performClick()
        chooseItem(0)
        assertEquals(GuidePagerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        list.getChildAt(0).performClick()
        chooseItem(1)
        // Deleting the only record empties the table, so the list shows its empty icon, and that
        // icon itself opens the scan screen.
        assertTrue(dao.findAll().isEmpty())
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.llEmptyIcon).visibility)
        click(main, R.id.llEmptyIcon)
        assertEquals(TimelyScanActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun scanListsNewNamedCurtainsAndConnectsSavedOnesInstead() {
        val saved = motor("Saved", "33:44:55:66:77:88", 4321)
        dao.insert(BleSaveBean(saved.name, saved.mac, 4321))
        motor("Left", "11:22:33:44:55:66")
        motor("Right", "22:33:44:55:66:77")
        // A motor with an empty name, which the scan list is expected to leave out.
        motor("", "44:55:66:77:88:99")
        val main = startApp()
        motor("Saved", "55:66:77:88:99:AA") // a second unit of the same product, switched on later
        // The title bar's right button opens the scan screen.
        click(main, R.id.ivRight)
        val scan = openNext()
        idle(500)
        // The expected rows are the two unsaved named motors and the later unit that shares the
        // saved name but not its address. The saved address is connected instead of listed, and
        // the nameless one is dropped. The rows are sorted because their order is not checked.
        assertEquals(listOf("Left", "Right", "Saved"), rowTexts(rows(scan, R.id.rvScanDevice), R.id.tvDeviceName).sorted())
        assertEquals(View.GONE, scan.findViewById<View>(R.id.llProgressBar).visibility)
        assertTrue(saved.isConnected)
    }

    @Test
    fun scanWithNoCurtainClosesAfter15SecondsAndAsksForGps() {
        // GPS is off, so when the empty scan returns to main the app is expected to prompt for it.
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val main = startApp()
        click(main, R.id.ivRight)
        val scan = openNext()
        assertEquals(View.VISIBLE, scan.findViewById<View>(R.id.llProgressBar).visibility)
        // The 15 second close runs on real time, so the loop sleeps and runs the looper in 100 ms
        // steps. It gives up after 20 seconds of wall clock.
        val deadline = System.currentTimeMillis() + 20_000
        while (!scan.isFinishing && System.currentTimeMillis() < deadline) {
            Thread.sleep(100)
            idle(100)
        }
        assertTrue(scan.isFinishing)
        assertEquals(scan.getString(R.string.scan_notDevice), toast())
        // Handing the scan's result back to main brings up the dialog whose title is checked.
        returnResult(main, scan)
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals("GPS", prompt.findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text)
    }

    @Test
    fun pairingAsksThePasswordUntilRightThenSavesTheCurtainAndOpensItsSettings() {
        // These are the fields the settings hub shows after pairing: the juanlian type, a reversed
        // direction, no bottom limit, one timer and the summer rule switched on.
        val motor = motor("Bedroom").apply {
            deviceType = Contact.juanlian_TYPE
            direction = 1
            speed = 20
            bottomLimit = null
            timers.add(CurtainMotor.Timing(true, 40, 0b0111110, 7, 30))
            summer.on = true
        }
        val main = startApp()
        click(main, R.id.ivRight)
        val scan = openNext()
        rows(scan, R.id.rvScanDevice).getChildAt(0).performClick()
        val guide = openNext() as GuidePagerActivity
        click(guide, R.id.tvAgree)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        idle(1000)
        // An empty password is refused with the title string as its toast. The dialog has to be
        // reopened, and its one-second delay run, before the next entry.
        enterText("")
        assertEquals(guide.getString(R.string.passwordTitle), toast())

        click(guide, R.id.tvAgree)
        idle(1000)
        enterText("1111")
        assertEquals("Bedroom:" + guide.getString(R.string.passwordErr), toast())
        assertFalse(guide.isFinishing)
        // The right password finishes the guide and stores name, address and 1234 as the only
        // saved record.
        enterText("1234")
        assertTrue(guide.isFinishing)
        assertEquals(listOf(BleSaveBean("Bedroom", motor.mac, 1234)), dao.findAll())

        val settings = openNext() as MainSettingActivity
        val shown = listOf(R.id.rlDeviceName, R.id.rlDeviceType, R.id.rlDirectionSetting, R.id.rlTopSetting,
            R.id.rlBottomSetting, R.id.rlSpeedSetting, R.id.rlTimingSetting, R.id.rlSeasonSetting).map { rowState(settings, it) }
        val text = { id: Int -> settings.getString(id) }
        // Row by row the expected values are: the name, the type, the reversed direction, top
        // limit set, bottom limit not set, the run time from MyTimeSetTool for speed 20 plus the
        // seconds unit, a timer set, and the summer rule on.
        assertEquals(listOf("Bedroom", text(R.string.device_juan), text(R.string.directionReverse), text(R.string.set_already),
            text(R.string.set_not), "${MyTimeSetTool.calculationSpeedTime(3000, 29.0, 20)}" + text(R.string.second),
            text(R.string.set_already), text(R.string.season_summerOpen)), shown)
        // Pairing also leaves the motor's clock set.
        assertTrue(motor.clock != null)
    }

    @Test
    @Config(qualifiers = "cs")
    fun pairingGivesUpAfter8SecondsWithoutAnAnswer() {
        val motor = motor()
        val main = startApp()
        click(main, R.id.ivRight)
        val scan = openNext()
        rows(scan, R.id.rvScanDevice).getChildAt(0).performClick()
        val guide = openNext()
        // With the cs qualifier, the guide image's private uri field holds the asset path checked
        // below.
        val image = ReflectionHelpers.getField<Uri>(guide.findViewById(R.id.ivGuide), "uri")
        assertEquals("file:///android_asset/back_guide_cz.png", image.toString())
        // The motor leaves range before the user agrees, so the progress dialog gets no answer. It
        // is still showing at 7.9 s and gone by 8.1 s, with the progress error toast.
        motor.leaveRange()
        click(guide, R.id.tvAgree)
        val progress = ShadowDialog.getLatestDialog()
        idle(7900)
        assertTrue(progress.isShowing)
        idle(200)
        assertFalse(progress.isShowing)
        assertEquals(guide.getString(R.string.progressErr), toast())
    }

    @Test
    fun savedCurtainsConnectByThemselvesAgainAfterADisconnect() {
        val motor = motor()
        val main = startAppWith(motor)
        val list = rows(main, R.id.rvSaveDeviceList)
        assertTrue(motor.isConnected)
        assertEquals(listOf(main.getString(R.string.connected)), rowTexts(list, R.id.tvDeviceState))

        // Once the link drops, the row shows not connected within a second. When the motor is back
        // in range, the app reconnects on its own within two seconds.
        motor.leaveRange()
        idle(1000)
        assertEquals(listOf(main.getString(R.string.dontConnect)), rowTexts(list, R.id.tvDeviceState))
        motor.comeIntoRange()
        idle(2000)
        assertEquals(listOf(main.getString(R.string.connected)), rowTexts(list, R.id.tvDeviceState))
    }

    @Test
    fun aFailedConnectIsRetriedFiveTimesThenTheScanRestarts() {
        startApp()
        // No motor answers this address. There is no toast during the first 55 s of retries; by 65
        // s the failure toast has been shown and scanning has resumed.
        BluetoothService.instance!!.bleUtils.connect("55:66:77:88:99:AA")
        idle(55_000)
        assertEquals(null, toast())
        idle(10_000)
        assertEquals(app.getString(R.string.connect_failure), toast())
        assertTrue(BluetoothService.instance!!.bleUtils.isScanning())
    }

    @Test
    fun twoSavedCurtainsConnectOneAfterTheOther() {
        val first = motor("A", "11:22:33:44:55:66")
        val second = motor("B", "22:33:44:55:66:77", 4321)
        startAppWith(first, second)
        idle(1000)
        // Both saved curtains connect within a second, and each one appears in correspondBleList.
        assertTrue(first.isConnected && second.isConnected)
        assertEquals(setOf(first.mac, second.mac), BleUtils.correspondBleList.map { it.bleDevice.mac }.toSet())

        // A connect under way (to a curtain out of reach) keeps the next one queued, even when another curtain drops.
        val third = motor("C", "33:44:55:66:77:88")
        val bleUtils = BluetoothService.instance!!.bleUtils
        bleUtils.connect("55:66:77:88:99:AA")
        // This connect is queued behind the unreachable one. It is expected to stay unconnected
        // after 1 s, even though the first curtain dropping frees a link, and to be connected by
        // 11 s, once the earlier connect has given up.
        bleUtils.connect(third.mac)
        first.leaveRange()
        idle(1000)
        assertFalse(third.isConnected)
        idle(10_000)
        assertTrue(third.isConnected)
    }

    @Test
    fun notificationChunksAreJoinedPerDeviceCheckedThenReadAndAcknowledged() {
        val motor = motor()
        startAppWith(motor)
        val device = BleUtils.connectedBleList.single().bleDevice
        val bean = BleUtils.correspondBleList.single().bleSetNormalBean
        val notify = BluetoothService.instance!!.bleUtils.mBleScanCallback
        // A move frame that carries position 42, fed in two chunks: the first 4 bytes, then the
        // rest. The first chunk alone must leave the stored position at 0.
        val move = CurtainMotor.frame(Contact.command_Notify_Head_Type_Move, byteArrayOf(0, 42))
        notify.onGetNotifyDataChanged(device, move.copyOfRange(0, 4))
        assertEquals(0, bean.devicePercentPosition)
        notify.onGetNotifyDataChanged(device, move.copyOfRange(4, move.size))
        assertEquals(42, bean.devicePercentPosition)
        idle(100)
        // Once a whole frame is read, the app sends a receipt back to the motor.
        assertTrue(motor.received.last().isReceipt)

        // The same frame type with its last byte raised by one, so the check fails and position 42
        // is kept instead of 43.
        val corrupt = CurtainMotor.frame(Contact.command_Notify_Head_Type_Move, byteArrayOf(0, 43)).also { it[it.size - 1] = (it.last() + 1).toByte() }
        notify.onGetNotifyDataChanged(device, corrupt)
        assertEquals(42, BleUtils.correspondBleList.single().bleSetNormalBean.devicePercentPosition)
        // As frames are read, without their tag byte.
        assertEquals(listOf(true, false), listOf(move, corrupt).map { TextTool.jiaoyan(it.copyOfRange(1, it.size)) })
    }
}
