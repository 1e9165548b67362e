/*
 * Drives MainSettingActivity, the settings hub reached from the control screen, against
 * CurtainMotor curtains, and checks both sides: what each row shows or opens, and what the curtain
 * then holds or has received. Each test builds its curtains with motor(), opens the hub through
 * hub(), taps rows with openRow() and commits with save(). save() waits 300 ms so that the
 * curtain's reply is handled before anything is asserted. Results are read back through
 * settingsFrame() for received frames, bean() for the app's cached settings of a curtain, dao for
 * the saved devices and started() for activity starts.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.graphics.Point
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.SeekBar
import android.widget.Switch
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.BleSetNormalBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSwitchActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.CurtainMotor

/** The settings hub and the screens and dialogs its rows open. */
class SettingsTest : CurtainScreensTest() {

    /**
     * A getter, so each use asks the factory again rather than keeping one DAO for the whole test
     * class.
     */
    private val dao get() = BleDAOFactory.getBleBeanDAOInstance(app)

    /**
     * Every given curtain goes to openControl, and the hub is then opened from that control
     * screen.
     */
    private fun hub(motor: CurtainMotor, vararg others: CurtainMotor) = openSettings(openControl(motor, *others))

    /** Taps a hub row and opens the screen it asks for. */
    private fun openRow(hub: MainSettingActivity, row: Int): Activity {
        click(hub, row)
        // The tap only requests the next screen; openNext() is what brings it up, so both steps
        // are needed before the returned activity can be used.
        return openNext()
    }

    /** The toolbar's Save, then time for the curtain's reply. */
    private fun save(screen: Activity) {
        click(screen, R.id.tvRight)
        // Without this wait the curtain's reply has not arrived, and checks on isFinishing, toasts
        // or the curtain's fields would see the state before the save.
        idle(300)
    }


    /**
     * Robolectric's nextStartedActivity removes the start it returns, so each call sees only
     * starts made since the previous call; null means nothing was started.
     */
    private fun started() = shadowOf(app).nextStartedActivity?.component?.className

    /**
     * single() throws when no entry or more than one entry has the curtain's MAC, so this also
     * asserts that the app holds exactly one connection entry for it.
     */
    private fun bean(motor: CurtainMotor) = BleUtils.correspondBleList.single { it.bleDevice.mac == motor.mac }.bleSetNormalBean

    /** The content of the last settings frame the curtain received. */
    private fun settingsFrame(motor: CurtainMotor) =
        motor.received.last { it.type == Contact.command_Head_Type_Setting_Frequently }.content.map { it.toInt() and 0xFF }

    /**
     * The cast fails unless the newest dialog is a MaterialDialog, so this only works right after
     * a row that opens a confirmation.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Gives the command sent on confirmation time to reach the curtain and to be answered.
        idle(300)
    }

    @Test
    fun everyRowShowsTheCurtainsValueAndSeasonNeedsALightDevice() {
        val motor = motor().apply {
            direction = 1; operationSwitch = 0; deviceType = Contact.juanlian_TYPE
            speed = 20; diameter = 18; length = 2000; hasLightDevice = false
            winter = CurtainMotor.Season(on = true)
            timers.add(CurtainMotor.Timing(true, 50, 0b0111110, 7, 30))
        }
        val hub = hub(motor)
        val s = { id: Int -> hub.getString(id) }
        // Speed row: 2000 mm over an 18 mm tube at speed 20 gives 2000 / (18 × π × 20 mm per
        // minute) ≈ 1.77 min ≈ 106.1 s, shown truncated as 106.
        assertEquals(
            listOf("Curtain-1", s(R.string.device_juan), s(R.string.directionReverse), s(R.string.operationSwitch2),
                "106" + s(R.string.second), s(R.string.season_winterOpen), s(R.string.set_already), s(R.string.set_already),
                s(R.string.set_already)),
            listOf(R.id.rlDeviceName, R.id.rlDeviceType, R.id.rlDirectionSetting, R.id.rlTouchSetting, R.id.rlSpeedSetting,
                R.id.rlSeasonSetting, R.id.rlTopSetting, R.id.rlBottomSetting, R.id.rlTimingSetting).map { rowState(hub, it) })
        // The curtain has no light device, so the season row only shows a toast and starts
        // nothing.
        click(hub, R.id.rlSeasonSetting)
        assertEquals(s(R.string.lightErrHint), toast())
        assertNull(started())
        // Limits are set on this curtain, so the timer row opens its list here, unlike in the next
        // test.
        click(hub, R.id.rlTimingSetting)
        assertEquals(SettingTimingListActivity::class.java.name, started())
    }

    @Test
    fun limitsAreSetByJoggingAndSavingAndThenSeasonAndTimersOpen() {
        // With neither limit set, the hub has to gate both the timer row and the season row.
        val motor = motor().apply { topLimit = null; bottomLimit = null }
        val hub = hub(motor)
        assertEquals(hub.getString(R.string.set_not), rowState(hub, R.id.rlTopSetting))
        click(hub, R.id.rlTimingSetting)
        assertEquals(hub.getString(R.string.limitHint), toast())
        click(hub, R.id.rlSeasonSetting)
        // Season starts nothing while limits are missing; no toast is checked here.
        assertNull(started())
        // Leaving with Back sets nothing.
        val left = openRow(hub, R.id.rlTopSetting)
        click(left, R.id.rlLeftButton)
        returnResult(hub, left)
        comeBack(hub)
        assertEquals(hub.getString(R.string.set_not), rowState(hub, R.id.rlTopSetting))

        // Top is set by jogging open and bottom by jogging closed, in that order, so the two
        // limits end up apart.
        for ((row, button) in listOf(R.id.rlTopSetting to R.id.ivOpen, R.id.rlBottomSetting to R.id.ivClose)) {
            val limit = openRow(hub, row)
            idle(100)
            // Opening a limit screen switches the curtain into that limit's mode within 100 ms.
            assertEquals(if (row == R.id.rlTopSetting) CurtainMotor.TOP else CurtainMotor.BOTTOM, motor.limitMode)
            assertFalse(limit.isFinishing)
            touch(limit.findViewById(button), MotionEvent.ACTION_DOWN)
            // The open/close button is held for 1000 ms before Stop, which is the travel that has
            // to yield the 500 gap checked after the loop.
            idle(1000)
            touch(limit.findViewById(R.id.ivStop), MotionEvent.ACTION_DOWN)
            idle(100)
            assertEquals(CurtainMotor.STOPPED, motor.motion)
            save(limit)
            assertTrue(limit.isFinishing)
            // Saving both closes the screen and takes the curtain out of limit mode.
            assertNull(motor.limitMode)
        }
        assertEquals(500, motor.topLimit!! - motor.bottomLimit!!)
        assertEquals(listOf(hub.getString(R.string.set_already), hub.getString(R.string.set_already)),
            listOf(rowState(hub, R.id.rlTopSetting), rowState(hub, R.id.rlBottomSetting)))
        click(hub, R.id.rlTimingSetting)
        assertEquals(SettingTimingListActivity::class.java.name, started())
        click(hub, R.id.rlSeasonSetting)
        assertEquals(SettingSeasonSwitchActivity::class.java.name, started())
    }

    @Test
    fun limitScreenClosesOnAFailedSaveOnATimeOutAndOnBack() {
        val motor = motor()
        val hub = hub(motor)
        // The curtain is at its bottom limit: a top limit there is refused.
        val top = openRow(hub, R.id.rlTopSetting)
        save(top)
        assertEquals(hub.getString(R.string.limitErr2), toast())
        // The screen closes even on this refusal, and the curtain keeps its earlier top limit of
        // 1000.
        assertTrue(top.isFinishing)
        assertEquals(1000, motor.topLimit)

        val idleTop = openRow(hub, R.id.rlTopSetting)
        // Nothing is pressed: at 29 s the screen is still open, and by 30.5 s it has given up with
        // limitErr and left limit mode.
        idle(29_000)
        assertFalse(idleTop.isFinishing)
        idle(1500)
        assertEquals(hub.getString(R.string.limitErr), toast())
        assertTrue(idleTop.isFinishing)
        assertNull(motor.limitMode)

        val bottom = openRow(hub, R.id.rlBottomSetting)
        idle(100)
        assertEquals(CurtainMotor.BOTTOM, motor.limitMode)
        // Back on the bottom screen has to take the curtain out of limit mode as well as close the
        // screen.
        click(bottom, R.id.rlLeftButton)
        idle(100)
        assertNull(motor.limitMode)
        assertTrue(bottom.isFinishing)
    }

    @Test
    fun renameIsStoredOnTheCurtainsConfirmationAndARefusalShowsAnError() {
        val motor = motor()
        val hub = hub(motor)
        click(hub, R.id.rlDeviceName)
        // A blank name is turned down with deviceNameErr.
        enterText(" ")
        assertEquals(hub.getString(R.string.deviceNameErr), toast())
        click(hub, R.id.rlDeviceName)
        enterText("Living room")
        assertEquals("Living room", motor.name)
        assertEquals("Living room", rowState(hub, R.id.rlDeviceName))
        // The saved record holds the new name, the curtain's MAC and 1234, the password the test
        // expects for a curtain made by motor().
        assertEquals(listOf(BleSaveBean("Living room", motor.mac, 1234)), dao.findAll())
        click(hub, R.id.rlDeviceName)
        // 17 characters; the curtain refuses this name, so the row and the database have to keep
        // "Living room".
        enterText("Seventeen bytes!!")
        assertEquals(hub.getString(R.string.error_Hint1), toast())
        assertEquals("Living room", rowState(hub, R.id.rlDeviceName))
        assertEquals("Living room", dao.findAll().single().bleName)
    }

    @Test
    fun aNewPasswordIsStoredAndSentAndTheCurtainThenTakesIt() {
        val motor = motor()
        val hub = hub(motor)
        click(hub, R.id.rlChangePSD)
        enterText("4321")
        assertEquals(4321, dao.findAll().single().blePassword)
        assertEquals(4321, motor.password)
        // Going out of range has to drop the connection entry within 1 s; coming back has to
        // reconnect within 3 s, which needs the app and the curtain to agree on the new password.
        motor.leaveRange()
        idle(1000)
        assertTrue(BleUtils.correspondBleList.isEmpty())
        motor.comeIntoRange()
        idle(3000)
        assertEquals(motor.mac, BleUtils.correspondBleList.single().bleDevice.mac)
    }

    @Test
    fun deviceTypeIsChosenInA2By3GridAndSavedOnTheCurtainsSuccess() {
        val motor = motor()
        val hub = hub(motor)
        val screen = openRow(hub, R.id.rlDeviceType)
        val grid = screen.findViewById<GridLayout>(R.id.glDeviceType)
        // Six types in two columns make three rows.
        assertEquals(listOf(6, 2), listOf(grid.childCount, grid.columnCount))
        val height = Point().also { screen.windowManager.defaultDisplay.getSize(it) }.y
        val toolbar = Math.round(48 * screen.resources.displayMetrics.density) // the toolbar is 48dp high
        // Each cell fills a third of the screen height left below the 48 dp toolbar.
        assertEquals((height - toolbar) / 3, grid.getChildAt(0).layoutParams.height)
        val marks = listOf(R.id.ivSelectBaiye, R.id.ivSelectChuizhi, R.id.ivSelectFengchao, R.id.ivSelectXianggelila,
            R.id.ivSelectJuanlian, R.id.ivSelectRousha).map { screen.findViewById<View>(it) }
        // The curtain's default type marks the first cell; tapping llJuanlian has to move the mark
        // to the fifth.
        assertEquals(listOf(true, false, false, false, false, false), marks.map { it.visibility == View.VISIBLE })
        click(screen, R.id.llJuanlian)
        assertEquals(listOf(false, false, false, false, true, false), marks.map { it.visibility == View.VISIBLE })
        save(screen)
        assertEquals(Contact.juanlian_TYPE, motor.deviceType)
        // Both the curtain and the app's cached settings have to hold the new type after the save.
        assertEquals(Contact.juanlian_TYPE, bean(motor).deviceType)
        assertTrue(screen.isFinishing)
        assertEquals(hub.getString(R.string.device_juan), rowState(hub, R.id.rlDeviceType))
    }

    @Test
    fun settingsRepliesAreMatchedByCurtainAndTypeAndAFailureToasts() {
        // This curtain refuses every settings frame: 20 mm is not one of its diameters.
        val refusing = motor("A", "11:22:33:44:55:66").apply { diameter = 20 }
        val other = motor("B", "22:33:44:55:66:77", 4321)
        val hub = hub(refusing, other)
        val screen = openRow(hub, R.id.rlDeviceType)
        // Replies to these two commands arrive while the device type screen is open and must not
        // be taken as its answer.
        AgreementCommand.sendFrequentlySetCommand(bean(other))
        AgreementCommand.sendCurrentTimeCommand(bean(refusing).bleDevice)
        idle(300)
        // Both accepted: a settings success from the other curtain, a success of another type from this one.
        assertEquals(listOf(0x14, 28, 0, 0x0B, 0xB8, 29), settingsFrame(other))
        assertTrue(refusing.clock != null)
        assertFalse(screen.isFinishing)
        assertNull(toast())
        click(screen, R.id.llRousha)
        save(screen)
        // Only the refusing curtain's own settings reply counts: it toasts error_Hint1 and leaves
        // the screen open, with the curtain's type unchanged.
        assertEquals(hub.getString(R.string.error_Hint1), toast())
        assertFalse(screen.isFinishing)
        assertEquals(CurtainMotor.DEFAULT_TYPE, refusing.deviceType)
    }

    @Test
    fun directionAndTouchSwitchesSendTheSettingsFrameWithTheirBits() {
        val motor = motor()
        val hub = hub(motor)
        val direction = openRow(hub, R.id.rlDirectionSetting)
        // The switch is looked up inside its row because switchItem is the id of the switch in
        // each such row.
        direction.findViewById<View>(R.id.rlDirectionSwitch).findViewById<Switch>(R.id.switchItem).performClick()
        save(direction)
        assertEquals(1, motor.direction)
        // direction bit 1, touch switch bit 2, type from bit 4; speed; 0; length big-endian; diameter
        assertEquals(listOf(0x16, 28, 0, 0x0B, 0xB8, 29), settingsFrame(motor))
        assertTrue(direction.isFinishing)
        assertEquals(hub.getString(R.string.directionReverse), rowState(hub, R.id.rlDirectionSetting))

        val touchSwitch = openRow(hub, R.id.rlTouchSetting)
        touchSwitch.findViewById<View>(R.id.rlOperation).findViewById<Switch>(R.id.switchItem).performClick()
        save(touchSwitch)
        assertEquals(0, motor.operationSwitch)
        // The touch switch clears bit 2 and the direction bit stays set: 0x16 - 0x04 = 0x12.
        assertEquals(0x12, settingsFrame(motor)[0])
        assertEquals(hub.getString(R.string.operationSwitch2), rowState(hub, R.id.rlTouchSetting))
    }

    @Test
    fun speedScreenShowsTheRunTimeOfLengthDiameterAndSpeedAndSavesThem() {
        val motor = motor()
        val hub = hub(motor)
        val screen = openRow(hub, R.id.rlSpeedSetting)
        val runTime = { rowState(screen, R.id.rlMoveTime) }
        // 3000 mm / (2.9 cm * pi * 28) * 60, in tenths, truncated
        assertEquals("70" + hub.getString(R.string.second), runTime())
        click(screen, R.id.rlDeviceLength)
        enterText("2000")
        click(screen, R.id.rlDeviceDiameter)
        // The second diameter in the list is 18 mm.
        chooseItem(1)
        assertEquals("18mm", rowState(screen, R.id.rlDeviceDiameter))
        val bar = screen.findViewById<SeekBar>(R.id.bbsSpeed)
        bar.progress = 40
        // Add leaves 40 unchanged, so 40 is the top of this bar; Reduce then gives the 39 that is
        // saved.
        click(screen, R.id.ivSeekbarAdd)
        assertEquals(40, bar.progress)
        click(screen, R.id.ivSeekbarReduce)
        // 2000 / (18 × π × 39 mm per minute) ≈ 0.907 min ≈ 54.4 s, truncated to 54.
        assertEquals("54" + hub.getString(R.string.second), runTime())
        save(screen)
        assertEquals(listOf(2000, 18, 39), listOf(motor.length, motor.diameter, motor.speed))
        assertTrue(screen.isFinishing)
        assertEquals("54" + hub.getString(R.string.second), rowState(hub, R.id.rlSpeedSetting))
    }

    @Test
    fun deleteRemovesTheCurtainFromTheDatabaseAndDisconnects() {
        val motor = motor()
        val hub = hub(motor)
        click(hub, R.id.rlDeleteDevice)
        confirm()
        assertTrue(dao.findAll().isEmpty())
        // Deleting has to remove the saved record, break the link to the curtain and close the
        // hub.
        assertFalse(motor.isConnected)
        assertTrue(hub.isFinishing)
    }

    @Test
    fun factoryResetSendsTheResetFrameAndReplacesTheCachedSettings() {
        val motor = motor()
        val control = openControl(motor)
        val hub = openSettings(control)
        click(hub, R.id.rlInitialization)
        confirm()
        // The reset frame has to reach the curtain, which then has no top limit.
        assertEquals(listOf<Byte>(0, 0, 1), motor.received.last { it.type == Contact.command_Head_Type_LimitOrReset }.content.toList())
        assertNull(motor.topLimit)
        val cached = bean(motor)
        // The cached settings have to equal a fresh BleSetNormalBean for the same device.
        assertEquals(BleSetNormalBean(cached.bleDevice), cached)
        assertTrue(hub.isFinishing)
        // The hub's result has to close the control screen too.
        returnResult(control, hub)
        assertTrue(control.isFinishing)
    }
}
