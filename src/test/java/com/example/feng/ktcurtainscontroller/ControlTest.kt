/*
 * Tests of the control screen of one connected simulated curtain. CurtainScreensTest supplies the
 * helpers shared with the settings-screen tests: opening a curtain's control screen from the saved
 * list, reaching its settings hub, and building touch events. ControlTest covers press-and-hold,
 * dragging to a percentage, a screen resumed after its limits are cleared, the battery and
 * connection display, and resends. Every check reads the frames the motor received, filtered by
 * type, or the screen's views.
 */
package com.example.feng.ktcurtainscontroller

import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.MainSettingActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.timely.TimelyControlActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.CurtainMotor
import standin.CurtainMotor.Companion.OPENING
import standin.CurtainMotor.Companion.STOPPED

/** For the tests that drive a connected curtain's control screen and the settings screens behind it. */
abstract class CurtainScreensTest : AppTest() {

    /** Starts the app with these curtains saved and taps the named one's row: its control screen. */
    fun openControl(vararg motors: CurtainMotor, name: String = motors[0].name): TimelyControlActivity {
        // The row is picked by the index of its name text, so the chosen curtain need not be the
        // first one saved.
        val list = rows(startAppWith(*motors), R.id.rvSaveDeviceList)
        list.getChildAt(rowTexts(list, R.id.tvDeviceName).indexOf(name)).performClick()
        return openNext() as TimelyControlActivity
    }

    /** The control screen's settings button: the settings hub. */
    fun openSettings(control: TimelyControlActivity): MainSettingActivity {
        click(control, R.id.ivRight)
        // The settings screen is only taken after half a second of looper time.
        idle(500)
        return openNext() as MainSettingActivity
    }

    /**
     * Down time, event time and meta state are all 0; only the action and the position reach the
     * views.
     */
    fun motion(action: Int, x: Float = 0f, y: Float = 0f): MotionEvent = MotionEvent.obtain(0, 0, action, x, y, 0)

    /** A finger on a button (press and hold) or lifted from it. */
    fun touch(button: View, action: Int) = button.dispatchTouchEvent(motion(action))
}

/** The control screen. */
class ControlTest : CurtainScreensTest() {

    /**
     * Single control bytes, compared with what the motor received.
     */
    private val open = Contact.command_Send_Content_Control_Open
    private val stop = Contact.command_Send_Content_Control_Stop

    /** The control bytes the curtain received (frames of type 10, not receipts). */
    private fun CurtainMotor.controls() =
        received.filter { it.type == Contact.command_Head_Type_Control && !it.isReceipt }.map { it.content.single() }

    /** The percentages the curtain was sent to. */
    private fun CurtainMotor.percents() =
        received.filter { it.type == Contact.command_Head_Type_Control_percent }.map { it.content.single() }

    @Test
    fun pressAndHoldMovesTheCurtainAndAShortPressStopsOnRelease() {
        val motor = motor().apply { topLimit = 3000 } // room to keep opening after a long hold
        val control = openControl(motor)
        val ivOpen = control.findViewById<View>(R.id.ivOpen)
        touch(ivOpen, MotionEvent.ACTION_DOWN)
        // A 300 ms press has already set the motor opening, and releasing this short press sends
        // stop.
        idle(300)
        assertEquals(OPENING, motor.motion)
        touch(ivOpen, MotionEvent.ACTION_UP)
        idle(100)
        assertEquals(STOPPED, motor.motion)
        assertEquals(listOf(open, stop), motor.controls())

        touch(ivOpen, MotionEvent.ACTION_DOWN)
        idle(1600)
        Thread.sleep(1600) // the screen times the hold with the wall clock
        touch(ivOpen, MotionEvent.ACTION_UP)
        idle(100)
        // After a long hold, the release sends nothing more, and the curtain keeps opening until
        // the stop button gets a down event.
        assertEquals(OPENING, motor.motion)
        assertEquals(listOf(open, stop, open), motor.controls())
        touch(control.findViewById(R.id.ivStop), MotionEvent.ACTION_DOWN)
        idle(100)
        assertEquals(STOPPED, motor.motion)
    }

    @Test
    fun draggingThePictureSendsThePercentageAndMoveNotificationsBringThePictureAlong() {
        val motor = motor()
        val control = openControl(motor)
        val picture = control.findViewById<ImageView>(R.id.ivTouchControl)
        val image = { shadowOf(picture.drawable).createdFromResId }
        val at = IntArray(2).also { control.findViewById<View>(R.id.flTouchControl).getLocationInWindow(it) }
        val x = at[0] + 20f
        val y = at[1] + 20f
        // Through the activity, as the system hands touches on: 5 px down per 1 %, the first move not counted.
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, x, y))
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, x, y + 10))
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, x, y + 260))
        // While the finger drags, the picture follows it. The first 10 px move is skipped, and the
        // 250 px that count make 50 % at 5 px per percent, shown as device_baiye5.
        assertEquals(R.mipmap.device_baiye5, image())
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, x, y + 260))
        idle(300)
        assertEquals(listOf<Byte>(50), motor.percents())
        // After release the picture goes back to device_baiye1, and it only reaches device_baiye5
        // again once move notifications report 50 %.
        assertEquals(R.mipmap.device_baiye1, image())
        idle(1500)
        assertEquals(50, motor.positionPercent)
        assertEquals(R.mipmap.device_baiye5, image())

        // A slow drag, 1 px a move: 50 px still make 10 %.
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_DOWN, x, y))
        (10..60).forEach { control.dispatchTouchEvent(motion(MotionEvent.ACTION_MOVE, x, y + it)) }
        control.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, x, y + 60))
        idle(300)
        // Moves from 10 to 60 skip the first one, which leaves 50 one-pixel steps: 10 % more, so
        // 50 + 10 = 60.
        assertEquals(listOf<Byte>(50, 60), motor.percents())
    }

    @Test
    fun aControlScreenResumedWithTheLimitsGoneNoLongerTakesADrag() {
        val motor = motor()
        val control = openControl(motor)
        // The limits are cleared on the motor while the screen is open, and the round trip through
        // settings brings the change back.
        motor.topLimit = null
        returnResult(control, openSettings(control))
        comeBack(control)
        assertEquals(control.getString(R.string.limitPositionErr), toast())
        // The 30 % drag is ignored, so no percentage frame reaches the motor.
        drag(control, 30)
        idle(300)
        assertEquals(emptyList<Byte>(), motor.percents())
    }

    @Test
    fun batteryAndConnectionStateAreShownAndSettingsStayClosedOnceDisconnected() {
        val motor = motor().apply { battery = 64 }
        val control = openControl(motor)
        idle(200)
        // The battery shows as the electric label followed by the percentage once the curtain's
        // status arrives.
        assertEquals(control.getString(R.string.electric) + ":64%", control.findViewById<TextView>(R.id.tvElectric).text.toString())
        assertEquals(control.getString(R.string.connected), control.findViewById<TextView>(R.id.tvState).text.toString())
        motor.leaveRange()
        idle(500)
        assertEquals(control.getString(R.string.disconnect), control.findViewById<TextView>(R.id.tvState).text.toString())
        click(control, R.id.ivRight)
        // Once the curtain is disconnected, the settings button starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aRefusedControlSendIsSentAgainFourTimes() {
        val motor = motor().apply { battery = 0 }
        val control = openControl(motor)
        touch(control.findViewById(R.id.ivStop), MotionEvent.ACTION_DOWN)
        idle(2000)
        // One send and four resends make five stop bytes.
        assertEquals(List(5) { stop }, motor.controls())
    }
}
