/*
 * Tests of scenes, which are named lists of saved curtains, each with a target percentage. Scenes
 * are built in an editor and started from the scenes tab of the main screen. Scenes are either
 * seeded straight through the scene DAO or built through the UI, and saved() flattens the stored
 * table into names with (address, position) pairs for comparison. Each position is set on a
 * control screen opened from the editor or from its choice list, and that screen's result has to
 * be returned through every screen back to the editor.
 */
package com.example.feng.ktcurtainscontroller

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.BleDAOFactory
import com.example.feng.ktcurtainscontroller.sqlite.DAO.factory.SceneDAOFactory
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.example.feng.ktcurtainscontroller.ui.moudle.scene.SceneDeviceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.CurtainMotor

/** The scenes tab and the scene editor. */
class SceneTest : AppTest() {

    /**
     * Looked up from the factory on every access, so scenes inserted here are the ones the app
     * loads.
     */
    private val scenes get() = SceneDAOFactory.getSceneDAOInstance(app)

    /**
     * Two curtains in range, Left and Right, with different passwords.
     */
    private fun curtains() = arrayOf(motor("Left", "11:22:33:44:55:66"), motor("Right", "22:33:44:55:66:77", 4321))

    /**
     * A scene step for a simulated motor, built from its name, address and password, at the given
     * percent.
     */
    private fun step(m: CurtainMotor, percent: Int) = SceneOperationBean(BleSaveBean(m.name, m.mac, m.password), percent)

    private fun scenesTab(main: MainActivity) = click(main, R.id.llSceneControl).also { idle() }

    /**
     * Takes the control screen just opened, drags it by [by] percent and confirms. The result goes
     * back to [from]. When [from] is the choice list, the list's result is then passed on to the
     * editor as well.
     */
    private fun setPosition(editor: Activity, from: Activity, by: Int) {
        val control = openNext()
        drag(control, by)
        click(control, R.id.tvRight)
        returnResult(from, control)
        if (from !== editor) returnResult(editor, from)
        idle()
    }

    /** Adds a curtain from the choice list (whose names it returns) at [percent]. */
    private fun addCurtain(editor: Activity, button: Int, name: String, percent: Int): List<String> {
        click(editor, button)
        val choose = openNext()
        val list = rows(choose, R.id.rvSceneAddDevice)
        val offered = rowTexts(list, R.id.tvItemName)
        list.getChildAt(offered.indexOf(name)).performClick()
        setPosition(editor, choose, percent)
        return offered
    }

    /**
     * Scenes in stored order, each as its name with an (address, position) pair for each step. The
     * !! fails the test on a step that has no device.
     */
    private fun saved() = scenes.findAll().map { s -> s.name to s.sceneOperationBeans.map { it.bleDevice!!.bleMac to it.deviceMovePosition } }

    @Test
    fun theEditorBuildsASceneFromConnectedCurtainsAndSavesIt() {
        val (left, right) = curtains()
        val main = startAppWith(left, right)
        scenesTab(main)
        click(main, R.id.ivRight)
        val editor = openNext() as SceneDeviceActivity
        click(editor, R.id.llSceneName)
        enterText("Evening")
        // The first choice list offers both connected curtains. The second, after Left is added,
        // offers only Right.
        assertEquals(listOf("Left", "Right"), addCurtain(editor, R.id.llEmptyIcon, "Left", 30))
        assertEquals(listOf("Right"), addCurtain(editor, R.id.ivRight, "Right", 80))
        val list = rows(editor, R.id.rvSceneDevice)
        assertEquals(listOf("Left", "Right"), rowTexts(list, R.id.tvDeviceName))
        assertEquals(List(2) { editor.getString(R.string.connected) }, rowTexts(list, R.id.tvDeviceState))

        list.getChildAt(1).performClick()
        // Right moves from 80 by -20 to 60. Left is then removed through item 0 of the long-press
        // menu, so only Right at 60 is saved.
        setPosition(editor, editor, -20)
        list.getChildAt(0).performLongClick()
        chooseItem(0)
        assertEquals(listOf("Right"), rowTexts(rows(editor, R.id.rvSceneDevice), R.id.tvDeviceName))
        click(editor, R.id.tvSaveScene)
        assertTrue(editor.isFinishing)
        assertEquals(listOf("Evening" to listOf(right.mac to 60)), saved())
        comeBack(main)
        assertEquals(listOf("Evening"), rowTexts(rows(main, R.id.rvSceneList), R.id.tvSceneName))
    }

    @Test
    fun startingTheChosenSceneMovesEachConnectedCurtainToItsPosition() {
        val (left, right) = curtains()
        scenes.insert(SceneBean("Morning", arrayListOf(step(left, 30), step(right, 80))))
        scenes.insert(SceneBean("Night", arrayListOf(step(left, 0), step(right, 0))))
        val main = startAppWith(left, right)
        scenesTab(main)
        val list = rows(main, R.id.rvSceneList)
        assertEquals(listOf("Morning", "Night"), rowTexts(list, R.id.tvSceneName))
        // Starting without a chosen scene is refused with sceneErr1.
        click(main, R.id.tvStartScene)
        assertEquals(main.getString(R.string.sceneErr1), toast())

        list.getChildAt(0).performClick()
        click(main, R.id.tvStartScene)
        // Both curtains reach their scene positions within 3 s. The chosen row is coloured
        // selectBackGround and the other stays white.
        idle(3000)
        assertEquals(30, left.positionPercent)
        assertEquals(80, right.positionPercent)
        val chosen = main.getColor(R.color.selectBackGround)
        assertEquals(listOf(chosen, main.getColor(android.R.color.white)),
            (0..1).map { (rows(main, R.id.rvSceneList).getChildAt(it).background as ColorDrawable).color })
    }

    @Test
    fun theEditorRefusesNoNameNoDeviceAndAPositionWithoutLimits() {
        val left = motor("Left", "11:22:33:44:55:66")
        // A curtain with no limits, for which the editor must refuse a position.
        val bare = motor("Bare", "22:33:44:55:66:77").apply { topLimit = null; bottomLimit = null }
        val main = startAppWith(left, bare)
        scenesTab(main)
        click(main, R.id.llEmptyIcon)
        val editor = openNext()
        click(editor, R.id.tvSaveScene)
        assertEquals(editor.getString(R.string.scene_error1), toast())
        click(editor, R.id.llSceneName)
        // A name made only of spaces counts as no name.
        enterText("  ")
        click(editor, R.id.tvSaveScene)
        assertEquals(editor.getString(R.string.scene_error1), toast())
        click(editor, R.id.llSceneName)
        enterText("Hall")
        click(editor, R.id.tvSaveScene)
        // A name without a curtain is refused with scene_error2, and nothing is stored.
        assertEquals(editor.getString(R.string.scene_error2), toast())
        assertFalse(editor.isFinishing)
        assertEquals(emptyList<Any>(), scenes.findAll())

        click(editor, R.id.llEmptyIcon)
        val choose = openNext()
        val offered = rows(choose, R.id.rvSceneAddDevice)
        offered.getChildAt(rowTexts(offered, R.id.tvItemName).indexOf("Bare")).performClick()
        val control = openNext()
        // Confirming a position for the curtain without limits is refused, and the control screen
        // stays open.
        click(control, R.id.tvRight)
        assertEquals(control.getString(R.string.sceneErr_limit), toast())
        assertFalse(control.isFinishing)
    }

    @Test
    fun onlyConnectedCurtainsNotYetInTheSceneAreOfferedAndMarksFollowConnects() {
        val (left, right) = curtains()
        val far = BleSaveBean("Far", "33:44:55:66:77:88", 1234)
        BleDAOFactory.getBleBeanDAOInstance(app).insert(far)
        // The stored copy of Far carries bleState true, yet the editor shows Far as not connected.
        // The mark follows the live connection, not the stored flag.
        scenes.insert(SceneBean("Morning", arrayListOf(step(left, 30), SceneOperationBean(far.copy(bleState = true), 40))))
        val main = startAppWith(left, right)
        scenesTab(main)
        rows(main, R.id.rvSceneList).getChildAt(0).performLongClick()
        chooseItem(0)
        val editor = openNext()
        val connected = editor.getString(R.string.connected)
        assertEquals(listOf(connected, editor.getString(R.string.dontConnect)), rowTexts(rows(editor, R.id.rvSceneDevice), R.id.tvDeviceState))
        // Far comes into range, connects on its own, and its mark turns to connected.
        motor(far.bleName!!, far.bleMac!!)
        idle(2000)
        assertEquals(listOf(connected, connected), rowTexts(rows(editor, R.id.rvSceneDevice), R.id.tvDeviceState))
        // Only Right is offered, because Left and Far are already in the scene.
        assertEquals(listOf("Right"), addCurtain(editor, R.id.ivRight, "Right", 10))
        right.leaveRange()
        idle(1000)
        click(editor, R.id.ivRight)
        // With all three curtains in the scene and Right out of range, nothing is offered.
        assertEquals(emptyList<String>(), rowTexts(rows(openNext(), R.id.rvSceneAddDevice), R.id.tvItemName))
    }

    @Test
    fun aSavedSceneIsRenamedByItsOldNameOrDeletedAndAtMostSixAreKept() {
        val (left, right) = curtains()
        scenes.insert(SceneBean("Morning", arrayListOf(step(left, 30), step(right, 80))))
        scenes.insert(SceneBean("Night", arrayListOf(step(left, 0))))
        val main = startAppWith(left, right)
        scenesTab(main)
        rows(main, R.id.rvSceneList).getChildAt(0).performLongClick()
        chooseItem(0)
        val editor = openNext()
        assertEquals("Morning", editor.findViewById<TextView>(R.id.tvSceneName).text.toString())
        assertEquals(listOf("Left", "Right"), rowTexts(rows(editor, R.id.rvSceneDevice), R.id.tvDeviceName))
        click(editor, R.id.llSceneName)
        enterText("Dawn")
        rows(editor, R.id.rvSceneDevice).getChildAt(0).performClick()
        // Left moves from 30 by +20 to 50 while Right keeps 80. The renamed scene takes the old
        // scene's place instead of being added beside it.
        setPosition(editor, editor, 20)
        click(editor, R.id.tvSaveScene)
        comeBack(main)
        assertEquals(listOf("Dawn" to listOf(left.mac to 50, right.mac to 80), "Night" to listOf(left.mac to 0)), saved())
        assertEquals(listOf("Dawn", "Night"), rowTexts(rows(main, R.id.rvSceneList), R.id.tvSceneName))

        rows(main, R.id.rvSceneList).getChildAt(1).performLongClick()
        // Item 1 of the long-press menu deletes Night from the table and from the list.
        chooseItem(1)
        assertEquals(listOf("Dawn"), saved().map { it.first })
        assertEquals(listOf("Dawn"), rowTexts(rows(main, R.id.rvSceneList), R.id.tvSceneName))

        // An existing name updates that scene instead of adding one.
        scenes.insert(SceneBean("Dawn", arrayListOf(step(right, 5))))
        assertEquals(listOf("Dawn" to listOf(right.mac to 5)), saved())
        (2..5).forEach { scenes.insert(SceneBean("S$it", arrayListOf(step(left, it)))) }
        click(main, R.id.ivRight)
        assertEquals(SceneDeviceActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // A sixth scene is stored, so the add button is refused with sceneErr2 and opens nothing.
        scenes.insert(SceneBean("S6", arrayListOf(step(left, 6))))
        click(main, R.id.ivRight)
        assertEquals(main.getString(R.string.sceneErr2), toast())
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
