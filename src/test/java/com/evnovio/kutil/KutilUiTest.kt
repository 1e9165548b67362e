/*
 * Drives kutil's dialogs, permission helper and snackbar extension on a bare AppCompatActivity,
 * using AppTest's open, idle, chooseItem and toast helpers. Each test presses the real buttons or
 * rows of the dialog shown last, then checks the values its callbacks recorded and whether the
 * dialog closed. idle runs before assertions that depend on queued main-looper work. The
 * permission miss counter lives in PermissionTool and AppTest resets it after every test, so each
 * test starts with no misses.
 */
package com.evnovio.kutil

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.location.LocationManager
import android.provider.Settings
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.bean.DialogItemBean
import com.evnovio.kutil.view.DialogTools
import com.evnovio.kutil.view.LProgressDialog
import com.evnovio.kutil.view.TwoEditDialog
import com.example.feng.ktcurtainscontroller.AppTest
import com.example.feng.ktcurtainscontroller.ui.MainActivity
import com.google.android.material.snackbar.Snackbar
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import android.app.AlertDialog as PlatformAlert
import androidx.appcompat.app.AlertDialog as CompatAlert
import com.google.android.material.R as MR

/** Dialogs, PermissionTool, SnackTool, on a plain AppCompatActivity with the app theme. */
class KutilUiTest : AppTest() {
    /**
     * Each call builds and sets up a new activity that AppTest tears down afterwards.
     */
    private fun host() = open(AppCompatActivity::class.java)
    private val icon = android.R.drawable.ic_dialog_info

    /**
     * Runs queued work first so the dialog just requested is the latest one recorded.
     */
    private fun latestMaterial(): MaterialDialog = idle().let { ShadowDialog.getLatestDialog() as MaterialDialog }

    @Test
    fun dialogToolsListsAndConfirm() {
        val a = host()
        var picked = ""
        // The callback gets the chosen text and its position, so picking row 1 must yield "B1" and
        // close the dialog.
        DialogTools.showOneSelectDialog(a, listOf("A", "B"), "Pick", { text, pos -> picked = "$text$pos" }, icon)
        assertFalse(chooseItem(1).isShowing)
        assertEquals("B1", picked)

        var ran = ""
        // Each DialogItemBean carries its own action, so only the chosen row's lambda runs.
        DialogTools.showListOneClickDialog(a, listOf(DialogItemBean("x") { ran = "x" }, DialogItemBean("y") { ran = "y" }), icon)
        assertFalse(chooseItem(1).isShowing)
        assertEquals("y", ran)

        var answers = ""
        // Two separate confirm dialogs: positive on the first appends "+" and negative on the
        // second appends "-", so answers shows the order of presses.
        DialogTools.showComfirmDialog(a, "Delete?", { answers += "+" }, { answers += "-" })
        latestMaterial().getActionButton(DialogAction.POSITIVE).performClick()
        DialogTools.showComfirmDialog(a, "Delete?", { answers += "+" }, { answers += "-" })
        val second = latestMaterial()
        second.getActionButton(DialogAction.NEGATIVE).performClick()
        idle()
        assertEquals("+-", answers)
        assertFalse(second.isShowing)
    }

    @Test
    fun editDialogLimitsUtf8BytesAndHandsOverField() {
        var got = ""
        // The returned platform AlertDialog's content view is the EditText, and the positive
        // callback receives that field rather than a string.
        val d = DialogTools.showEditDialog(host(), "Name", "hint", InputType.TYPE_CLASS_TEXT, 6, { got = it.text.toString() }) as PlatformAlert
        assertTrue(d.isShowing)
        (shadowOf(d).view as EditText).setText("中文字")   // 9 bytes, 6 allowed
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("中文", got)
        assertFalse(d.isShowing)
    }

    @Test
    fun editDialogWithoutLimitAndCancel() {
        var cancelled = false
        // maxLength 0 applies no limit: all 40 characters remain, and the negative button runs
        // onNegativeInvoke and closes the dialog.
        val d = DialogTools.showEditDialog(host(), "Name", "", maxLength = 0, onPositiveInvoke = {}, onNegativeInvoke = { cancelled = true }) as PlatformAlert
        val et = shadowOf(d).view as EditText
        et.setText("a".repeat(40))
        assertEquals(40, et.text.length)
        d.getButton(BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(cancelled)
        assertFalse(d.isShowing)
    }

    @Test
    fun progressDialogMessageAndDismissCallback() {
        var dismissed = 0
        // The lambda is the dismiss callback counted below.
        val d = LProgressDialog(host()) { dismissed++ }
        d.setMessage(R.string.permission_GPS)
        d.show()
        assertEquals(d.context.getString(R.string.permission_GPS), d.findViewById<TextView>(R.id.dialog_progress_tvMessage).text.toString())
        // dismissByUser closes without the callback, while a plain dismiss runs it once, so the
        // count stays 0 and then becomes 1.
        d.dismissByUser()
        idle()
        assertFalse(d.isShowing)
        assertEquals(0, dismissed)
        d.show()
        d.dismiss()
        idle()
        assertEquals(1, dismissed)
    }

    @Test
    fun twoEditDialogHandsBothFieldsToOk() {
        var got = ""
        var cancels = 0
        val d = TwoEditDialog(host(), "Change", { first, second -> got = "$first/$second" }, { cancels++ }, false)
        d.show()
        assertEquals("Change", d.findViewById<TextView>(R.id.dialogTitle).text.toString())
        d.findViewById<EditText>(R.id.evFirstEditName).setText("1234")
        d.findViewById<EditText>(R.id.evSecondEditName).setText("5678")
        // OK passes both field texts, in field order, to the first callback; Cancel counts one
        // call on the second.
        d.findViewById<View>(R.id.tvOK).performClick()
        assertEquals("1234/5678", got)
        d.findViewById<View>(R.id.tvCancel).performClick()
        assertEquals(1, cancels)
    }

    /**
     * Switches the shadow GPS provider so showGPSContacts sees it on or off.
     */
    private fun gps(on: Boolean) =
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, on)

    @Test
    fun gpsPromptOnlyWhenGpsIsOff() {
        val a = host()
        gps(true)
        // With GPS on, the check returns true and shows no dialog.
        assertTrue(PermissionTool.showGPSContacts(a))
        assertNull(ShadowDialog.getLatestDialog())
        gps(false)
        // With GPS off, it returns false and shows an AppCompat alert with the permission_GPS
        // text. Its positive button opens location settings for a result with request code 1 and
        // closes the alert.
        assertFalse(PermissionTool.showGPSContacts(a))
        val d = ShadowDialog.getLatestDialog() as CompatAlert
        assertEquals(a.getString(R.string.permission_GPS), d.findViewById<TextView>(android.R.id.message)!!.text.toString())
        d.getButton(BUTTON_POSITIVE).performClick()
        idle()
        val started = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.action)
        assertEquals(1, started.requestCode)
        assertFalse(d.isShowing)
    }

    @Test
    fun missingPermissionRequestedAndTenthMissFinishes() {
        val a = host()
        // Only the second permission is denied, yet the whole array is requested with
        // REQUEST_CODE_ACCESS_COARSE_LOCATION.
        shadowOf(app).denyPermissions(PERMISSIONS[1])
        // Nine misses in a row only request permissions and leave the activity open.
        repeat(9) { assertFalse(PermissionTool.permissionBLE(a, PERMISSIONS)) }
        val request = shadowOf(a).lastRequestedPermission
        assertArrayEquals(PERMISSIONS, request.requestedPermissions)
        assertEquals(PermissionTool.REQUEST_CODE_ACCESS_COARSE_LOCATION, request.requestCode)
        assertFalse(a.isFinishing)
        // The tenth consecutive miss shows the permissionHint toast and finishes the activity.
        assertFalse(PermissionTool.permissionBLE(a, PERMISSIONS))
        assertEquals(a.getString(R.string.permissionHint), toast())
        assertTrue(a.isFinishing)
    }

    @Test
    fun grantedCheckRestartsTheMissStreak() {
        val a = host()
        shadowOf(app).denyPermissions(PERMISSIONS[1])
        repeat(5) { PermissionTool.permissionBLE(a, PERMISSIONS) }
        shadowOf(app).grantPermissions(PERMISSIONS[1])
        // A fully granted check returns true and resets the count; otherwise the 5 earlier misses
        // plus the 9 below would pass ten, and the activity would finish with a toast.
        assertTrue(PermissionTool.permissionBLE(a, PERMISSIONS))
        shadowOf(app).denyPermissions(PERMISSIONS[1])
        repeat(9) { PermissionTool.permissionBLE(a, PERMISSIONS) }
        assertFalse(a.isFinishing)
        assertNull(toast())
    }

    @Test
    fun goOnHelpersStartTargetAndFinishWhenAllGranted() {
        val a = host()
        var calls = ""
        // With request code 333 and every result granted, MainActivity starts, the host finishes
        // and only the granted callback runs.
        PermissionTool.permissionRequest<MainActivity>(a, PERMISSIONS, 333, intArrayOf(PERMISSION_GRANTED), { calls += "ok" }, { calls += "no" })
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals("ok", calls)

        val b = host()
        // The pairs become extras, so "k" to 7 arrives as an Int extra.
        PermissionTool.getPermissionOrGotoMainActivity<MainActivity>(b, PERMISSIONS, "k" to 7)
        val started = shadowOf(b).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(7, started.getIntExtra("k", 0))
        assertTrue(b.isFinishing)
    }

    @Test
    fun goOnHelpersWaitWhileAPermissionIsMissing() {
        val a = host()
        shadowOf(app).denyPermissions(PERMISSIONS[1])
        var calls = ""
        // A denied result runs the denied callback and requests permissions again.
        PermissionTool.permissionRequest<MainActivity>(a, PERMISSIONS, 333, intArrayOf(PERMISSION_DENIED), { calls += "ok" }, { calls += "no" })
        assertNotNull(shadowOf(a).lastRequestedPermission)
        // A granted result still runs the granted callback, but with a permission actually
        // missing, nothing starts and the host stays open.
        PermissionTool.permissionRequest<MainActivity>(a, PERMISSIONS, 333, intArrayOf(PERMISSION_GRANTED), { calls += "ok" }, { calls += "no" })
        // Under request code 1, neither callback runs, which leaves calls at "nook".
        PermissionTool.permissionRequest<MainActivity>(a, PERMISSIONS, 1, intArrayOf(PERMISSION_DENIED), { calls += "ok" }, { calls += "no" })
        PermissionTool.getPermissionOrGotoMainActivity<MainActivity>(a, PERMISSIONS)
        assertEquals("nook", calls)
        // Drains every recorded start, so MainActivity is checked against all of them, not only
        // the last one.
        val started = generateSequence { shadowOf(a).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.toString(), MainActivity::class.java.name in started)
        assertFalse(a.isFinishing)
    }

    /**
     * Gives the activity a content view; the last test shows that without one, no snackbar text
     * view is found.
     */
    private fun withContent() = host().also { it.setContentView(FrameLayout(it)) }

    @Test
    fun snackShowsResourceTextAndLabelledAction() {
        val a = withContent()
        var acted: Snackbar? = null
        // The text and action label come from resources, and clicking the action hands the
        // Snackbar to the lambda.
        a.showSnack(R.string.permissionHint, actionTextRes = R.string.cancel) { acted = it }
        idle()
        assertEquals(a.getString(R.string.permissionHint), a.findViewById<TextView>(MR.id.snackbar_text).text.toString())
        val action = a.findViewById<TextView>(MR.id.snackbar_action)
        assertEquals(a.getString(R.string.cancel), action.text.toString())
        action.performClick()
        assertNotNull(acted)
    }

    @Test
    fun snackActionNeedsLabelAndSnackNeedsContent() {
        val a = withContent()
        // An action with no label stays hidden, so the lambda that would fail the test can never
        // be clicked.
        a.showSnack("Saved", action = { throw AssertionError("no label, no action") })
        idle()
        assertEquals("Saved", a.findViewById<TextView>(MR.id.snackbar_text).text.toString())
        assertEquals(View.GONE, a.findViewById<View>(MR.id.snackbar_action).visibility)
        // This activity gets no content view, so the snackbar text view is not found.
        val bare = host()
        bare.showSnack("Nowhere")
        idle()
        assertNull(bare.findViewById<View>(MR.id.snackbar_text))
    }
}
