/*
 * Tests of the season light rules and the timers of one paired curtain, whose settings hub
 * settings() reaches through the main screen and the control screen. The helpers level, time and
 * days each open a picker from a row, check what it opens on, change it, confirm, and return the
 * result to the screen that opened it, so that screen's rows can be checked. The saved rules are
 * read back from the motor's own fields, and sent() counts the frames of one type the motor
 * received. rebind() checks that a recycled row keeps its state and sends nothing.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.aigestudio.wheelpicker.WheelPicker
import com.example.feng.ktcurtainscontroller.ble.BleUtils
import com.example.feng.ktcurtainscontroller.remote.Contact
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.season.SettingSeasonSetActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.settting.timing.SettingTimingConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.CurtainMotor
import standin.CurtainMotor.Timing

/** Season light rules and timers. */
class SeasonTimingTest : AppTest() {

    /**
     * Opens the saved curtain's control screen and then its settings hub, allowing half a second
     * for the hub to fill.
     */
    private fun settings(motor: CurtainMotor): Activity {
        val main = startAppWith(motor)
        rows(main, R.id.rvSaveDeviceList).getChildAt(0).performClick()
        click(openNext(), R.id.ivRight)
        return openNext().also { idle(500) }
    }

    private fun switchOf(view: View) = view.findViewById<CompoundButton>(R.id.switchItem)
    private fun str(id: Int) = app.getString(id)

    /** Binds the row at [row] to [other] and back, as a recycled row is. */
    private fun rebind(list: RecyclerView, row: Int, other: Int) {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = list.getChildViewHolder(list.getChildAt(row))
        // The holder is bound to another position and then back, as happens when a list scrolls.
        // Callers then check that checks and switches are unchanged and that no new frame was
        // sent.
        adapter.bindViewHolder(holder, other)
        adapter.bindViewHolder(holder, row)
    }
    /**
     * Counts every frame of the given type, receipts included.
     */
    private fun sent(motor: CurtainMotor, type: Byte) = motor.received.count { it.type == type }

    /** Light-level screen: shows the curtain's illuminance; switch on, check the level it opens on, step the bar, OK. */
    private fun level(season: Activity, row: Int, opensOn: Int, steps: Int, label: String, light: Int = R.string.soft) {
        click(season, row)
        val screen = openNext()
        assertEquals(str(light), screen.findViewById<TextView>(R.id.tvIlluminance).text)
        switchOf(screen.findViewById(R.id.rlSwtchLight)).isChecked = true
        val bar = screen.findViewById<SeekBar>(R.id.bbsLevel)
        assertEquals(opensOn, bar.progress)
        // The level changes by key presses on the bar: right raises it, left lowers it, repeated
        // [steps] times.
        val key = if (steps > 0) KeyEvent.KEYCODE_DPAD_RIGHT else KeyEvent.KEYCODE_DPAD_LEFT
        repeat(Math.abs(steps)) { bar.onKeyDown(key, KeyEvent(KeyEvent.ACTION_DOWN, key)) }
        assertEquals(str(R.string.lightLevel) + ":" + label,
            screen.findViewById<View>(R.id.rlSwtchLight).findViewById<TextView>(R.id.tvItemName).text.toString())
        click(screen, R.id.tvOK)
        returnResult(season, screen)
    }

    /** Season time screen: opens on the time edited; pick another, OK. */
    private fun time(season: Activity, row: Int, opensOn: String, hour: Int, minute: Int) {
        click(season, row)
        val screen = openNext()
        val h = screen.findViewById<WheelPicker>(R.id.wpTimeHour)
        val m = screen.findViewById<WheelPicker>(R.id.wpTimeMinute)
        // The wheels are compared as zero-padded HH:MM.
        assertEquals(opensOn, "%02d:%02d".format(h.value, m.value))
        h.value = hour
        m.value = minute
        click(screen, R.id.tvOK)
        returnResult(season, screen)
    }

    /** Repeat days: shows the checks it opens on, toggles the given days (rows bound again keep them), OK. */
    private fun days(config: Activity, opensOn: List<Boolean>, vararg toggle: Int) {
        click(config, R.id.rlLoopSelect)
        val week = openNext()
        val list = rows(week, R.id.rvWeekOfDay)
        val box = { day: Int -> list.getChildAt(day).findViewById<CompoundButton>(R.id.itemCheck) }
        assertEquals(opensOn, (0..6).map { box(it).isChecked })
        toggle.forEach { box(it).performClick() }
        // Rows 0 and 1 are rebound after the toggles, so the checks have to survive recycling.
        rebind(list, 0, 1)
        click(week, R.id.tvRight)
        returnResult(config, week)
    }

    @Test
    fun seasonRuleIsSetWithLevelsAndTimesAndSaved() {
        val motor = motor().apply {
            illuminance = 8
            summer.level = 0 // never set: each level opens on 1
            summer.startHour = 6; summer.startMinute = 15; summer.endHour = 20
        }
        val hub = settings(motor)
        click(hub, R.id.rlSeasonSetting)
        val seasons = openNext()
        assertEquals(listOf(str(R.string.isClose), str(R.string.isClose)), listOf(rowState(seasons, R.id.rlSummer), rowState(seasons, R.id.rlWinter)))
        click(seasons, R.id.rlSummer)
        val season = openNext()
        switchOf(season.findViewById(R.id.rlSeasonAllSiwtch)).performClick()
        assertEquals(View.VISIBLE, season.findViewById<View>(R.id.llSeasonSonControl).visibility)

        // The open level starts at 1 and goes two steps up, labelled 200lm. The close level starts
        // at 1 and goes four steps up, labelled 500lm. Illuminance 8 shows as strong.
        level(season, R.id.rlOpenLightSwitch, 1, 2, "200lm", R.string.strong)
        level(season, R.id.rlCloseLightSwitch, 1, 4, "500lm", R.string.strong)
        assertEquals(listOf(str(R.string.isOpen), str(R.string.isOpen)), listOf(rowState(season, R.id.rlOpenLightSwitch), rowState(season, R.id.rlCloseLightSwitch)))
        time(season, R.id.rlStartTime, "06:15", 7, 5)
        time(season, R.id.rlEndTime, "20:00", 21, 30)
        assertEquals(listOf("07:05", "21:30"), listOf(rowState(season, R.id.rlStartTime), rowState(season, R.id.rlEndTime)))

        click(season, R.id.tvRight)
        idle(500)
        assertTrue(season.isFinishing)
        with(motor.summer) {
            // With both switches on the light state is 3. The level byte holds the open level 3 in
            // its high nibble and the close level 5 in its low nibble: 0x35.
            assertEquals(listOf(1, 3, 0x35, 7, 5, 21, 30), listOf(if (on) 1 else 0, lightState, level, startHour, startMinute, endHour, endMinute))
        }
        assertEquals(str(R.string.season_summerOpen), rowState(hub, R.id.rlSeasonSetting))
        comeBack(seasons)
        assertEquals(str(R.string.isOpen), rowState(seasons, R.id.rlSummer))
        click(seasons, R.id.rlWinter)
        // While summer is on, tapping winter is refused with a hint and opens nothing.
        assertEquals(str(R.string.seasonHintSummer), toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun seasonFrameLevelNibblesOrderRuleAndStateByte() {
        val motor = motor().apply {
            // Level 0x94 means open 9 in the high nibble and close 4 in the low nibble.
            winter.on = true; winter.lightState = 3; winter.level = 0x94
            winter.startHour = 5; winter.startMinute = 45; winter.endHour = 18; winter.endMinute = 20
        }
        val hub = settings(motor)
        assertEquals(str(R.string.season_winterOpen), rowState(hub, R.id.rlSeasonSetting))
        click(hub, R.id.rlSeasonSetting)
        val seasons = openNext()
        click(seasons, R.id.rlSummer)
        assertEquals(str(R.string.seasonHintWinter), toast())
        assertNull(shadowOf(app).nextStartedActivity)
        click(seasons, R.id.rlWinter)
        val winter = openNext()
        assertEquals(listOf(str(R.string.isOpen), str(R.string.isOpen), "05:45", "18:20"),
            listOf(R.id.rlOpenLightSwitch, R.id.rlCloseLightSwitch, R.id.rlStartTime, R.id.rlEndTime).map { rowState(winter, it) })
        // Winter: the open level must be above the close level. 9 / 4 -> 9 / 9 is refused.
        level(winter, R.id.rlCloseLightSwitch, 4, 5, "5000lm")
        // Frames are counted before the save, to show that the refused save sends none.
        val seasonFrames = sent(motor, Contact.command_Head_Type_Season)
        click(winter, R.id.tvRight)
        idle(500)
        assertEquals(str(R.string.winterLightHint), toast())
        assertEquals(seasonFrames, sent(motor, Contact.command_Head_Type_Season))
        // One step down from 9 gives close 8, below open 9, which is saved as 0x98.
        level(winter, R.id.rlCloseLightSwitch, 9, -1, "2000lm")
        click(winter, R.id.tvRight)
        idle(500)
        assertEquals(0x98, motor.winter.level)

        // Summer: the open level must be below the close one, and only while both switches are on.
        val bean = BleUtils.correspondBleList.single().bleSetNormalBean
        // Opens the season screen directly on a copy of the curtain's bean with the summer state
        // and level replaced, then presses save.
        fun summer(state: Byte, level: Int): SettingSeasonSetActivity {
            val intent = Intent(app, SettingSeasonSetActivity::class.java).putExtra("activitySetType", Contact.command_Head_Type_Season)
                .putExtra("bleSetNormalBean", bean.copy(summerLightSeasonState = state, summerLightLevel = level.toByte()))
            return open(SettingSeasonSetActivity::class.java, intent).also { click(it, R.id.tvRight); idle(500) }
        }
        // Both switches are on and 0x55 puts open 5 equal to close 5, so the save is refused with
        // the summer hint. The count has grown only by the winter save.
        summer(Contact.Command_Notify_Content_Season_Open2Open_Close2Open, 0x55)
        assertEquals(str(R.string.SummerLightHint), toast())
        assertEquals(seasonFrames + 1, sent(motor, Contact.command_Head_Type_Season))
        // Only the open switch is on. 0x53 puts open 5 above close 3, yet it is accepted and gives
        // light state 1.
        summer(Contact.Command_Notify_Content_Season_Open2Open_Close2Close, 0x53)
        assertEquals(listOf(1, 0x53), listOf(motor.summer.lightState, motor.summer.level))

        // The state byte read into the two switches and written back from them.
        val states = mapOf(
            Contact.Command_Notify_Content_Season_AllClose to listOf(R.string.isClose, R.string.isClose),
            Contact.Command_Notify_Content_Season_Open2Open_Close2Close to listOf(R.string.isOpen, R.string.isClose),
            Contact.Command_Notify_Content_Season_Open2Stop_Close2Open to listOf(R.string.isClose, R.string.isOpen),
            Contact.Command_Notify_Content_Season_Open2Open_Close2Open to listOf(R.string.isOpen, R.string.isOpen))
        // Each of the four state bytes opens with the switch pair shown, and switchStateByte
        // rebuilds the same byte from them.
        for ((state, shown) in states) {
            val screen = open(SettingSeasonSetActivity::class.java,
                Intent(app, SettingSeasonSetActivity::class.java).putExtra("bleSetNormalBean", bean.copy(summerLightSeasonState = state)))
            assertEquals(shown.map(::str), listOf(rowState(screen, R.id.rlOpenLightSwitch), rowState(screen, R.id.rlCloseLightSwitch)))
            assertEquals(state, screen.switchStateByte)
        }
    }

    @Test
    fun timerIsAddedSwitchedAndDeleted() {
        val motor = motor()
        click(settings(motor), R.id.rlTimingSetting)
        val list = openNext()
        click(list, R.id.tvRight)
        val config = openNext()
        config.findViewById<WheelPicker>(R.id.wpTimeHour).value = 7
        config.findViewById<WheelPicker>(R.id.wpTimeMinute).value = 30
        // Time 07:30, with the position set to 30 % by dragging.
        drag(config, 30)
        click(config, R.id.tvRight)
        // With no repeat day chosen, the save is refused and no timing frame is sent.
        assertEquals(str(R.string.timingAgainHitn), toast())
        assertEquals(0, sent(motor, Contact.command_Head_Type_Timing))
        // Days 1 and 3 are checked, and stored as bits 1 and 3 of weekdays: 0b1010.
        days(config, List(7) { false }, 1, 3)
        click(config, R.id.tvRight)
        idle(500)
        returnResult(list, config)
        with(motor.timers.single()) { assertEquals(listOf(1, 30, 0b1010, 7, 30), listOf(if (on) 1 else 0, position, weekdays, hour, minute)) }
        val timers = rows(list, R.id.rvTiming)
        assertEquals(listOf(str(R.string.timing) + " 1"), rowTexts(timers, R.id.tvItemName))

        switchOf(timers.getChildAt(0)).performClick()
        idle(500)
        assertFalse(motor.timers[0].on)
        comeBack(list)
        idle()
        // After coming back to the list, the switch still shows off.
        assertFalse(switchOf(timers.getChildAt(0)).isChecked)
        switchOf(timers.getChildAt(0)).performClick()
        idle(500)
        assertTrue(motor.timers[0].on)

        timers.getChildAt(0).performLongClick()
        // Item 1 of the long-press menu deletes the timer. With none left, the list is empty and
        // the empty icon shows.
        chooseItem(1)
        idle(500)
        assertTrue(motor.timers.isEmpty())
        assertEquals(0, rows(list, R.id.rvTiming).childCount)
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.llEmptyIcon).visibility)
    }

    @Test
    fun timerRecordsRoundTripAndTheListKeepsItsLimits() {
        val motor = motor().apply {
            // 0b1000001 sets bits 0 and 6, the first and the last day.
            timers += Timing(true, 40, 0b1000001, 0, 5)
            timers += Timing(false, 100, 0b0111110, 23, 59)
            repeat(2) { timers += Timing(true, 0, 1, 12, 0) }
        }
        click(settings(motor), R.id.rlTimingSetting)
        val list = openNext()
        val timers = rows(list, R.id.rvTiming)
        // Each switch follows its record's on flag.
        assertEquals(listOf(true, false, true, true), (0..3).map { switchOf(timers.getChildAt(it)).isChecked })
        val frames = sent(motor, Contact.command_Head_Type_Timing)
        rebind(timers, 0, 1)
        idle(500)
        // Rebinding row 0 must send no timing frame.
        assertEquals(frames, sent(motor, Contact.command_Head_Type_Timing))
        with(BleUtils.correspondBleList.single().bleSetNormalBean.timingList[1]) {
            // Record 1 read back: 0b0111110 becomes days 1 to 5 in dayOfWeekList.
            assertEquals(listOf(false, 100, listOf(false, true, true, true, true, true, false), 23, 59),
                listOf(timingState, timingDevicePosition, dayOfWeekList, hour, minute))
        }
        click(list, R.id.tvRight)
        // With four timers, adding is refused with timingNumberErr and opens nothing.
        assertEquals(str(R.string.timingNumberErr), toast())
        assertNull(shadowOf(app).nextStartedActivity)

        // Editing timer 1 opens on its record and saves it back unchanged.
        timers.getChildAt(0).performLongClick()
        chooseItem(0)
        val config = openNext() as SettingTimingConfigActivity
        val shown = listOf(R.id.wpTimeHour, R.id.wpTimeMinute).map { config.findViewById<WheelPicker>(it).value }
        // Hour 0, minute 5 and position 40 come from timer 1. days() then expects day 0 and day 6
        // checked.
        assertEquals(listOf(0, 5, 40), shown + config.controlFragment!!.currentProgress)
        days(config, listOf(true, false, false, false, false, false, true))
        click(config, R.id.tvRight)
        idle(500)
        returnResult(list, config)
        with(motor.timers[0]) { assertEquals(listOf(1, 40, 0b1000001, 0, 5), listOf(if (on) 1 else 0, position, weekdays, hour, minute)) }

        // A delete the curtain never answers: edits wait, then the time-out frees them.
        motor.leaveRange()
        timers.getChildAt(1).performLongClick()
        chooseItem(1)
        // 2.5 s after the delete of timer 2, it still has no answer, so editing timer 1 is refused
        // with timingErr.
        idle(2500)
        timers.getChildAt(0).performLongClick()
        chooseItem(0)
        assertEquals(str(R.string.timingErr), toast())
        assertNull(shadowOf(app).nextStartedActivity)
        idle(600)
        // By 3.1 s the toast checked here has been shown. The record stays and the list still
        // holds four, so adding remains refused.
        assertTrue(ShadowToast.showedToast("删除超时"))
        assertEquals(4, rows(list, R.id.rvTiming).childCount)
        click(list, R.id.tvRight)
        assertEquals(str(R.string.timingNumberErr), toast())
    }
}
