/*
 * Shows the splash layout and, after a two-second delay, checks the Bluetooth and location
 * permissions, opening the main screen and finishing itself once they pass. On Android 12 (API S)
 * and above the check uses the larger set with scan and connect; older releases use the smaller
 * set. The delayed task, the permission-result callback and the activity-result callback each
 * recheck the same set. The main screen opens from whichever path first gets a true answer from
 * permissionBLE.
 */
package com.example.feng.ktcurtainscontroller.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler

import androidx.appcompat.app.AppCompatActivity

import com.evnovio.kutil.PermissionTool
import com.evnovio.kutil.ToastUtil
import com.example.feng.ktcurtainscontroller.R

import org.jetbrains.anko.startActivity

class SplashActivity : AppCompatActivity() {
    /**
     * Created lazily inside onCreate on the main thread, so this Handler is bound to the main
     * looper and the delayed check runs on the UI thread.
     */
    private val handler: Handler by lazy { Handler() }

    /**
     * Set used on Android 12 (API S) and above, where scan and connect are runtime permissions.
     */
    private val permissionArray = arrayOf(
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.BLUETOOTH",
        "android.permission.BLUETOOTH_SCAN",
        "android.permission.BLUETOOTH_CONNECT"
    )
    /**
     * Set for older releases, without the scan and connect entries.
     */
    private val lowPermissionArray = arrayOf(
        "android.permission.ACCESS_COARSE_LOCATION",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.BLUETOOTH"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        ToastUtil.init(this)
        // After 2000 ms, permissionBLE checks the set for this SDK level. Only a true result opens
        // MainActivity and finishes the splash; false leaves the splash open, and the result
        // callbacks below retry.
        handler.postDelayed({
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionTool.permissionBLE(this, permissionArray)) {
                    startActivity<MainActivity>()
                    finish()
                }
            } else {
                if (PermissionTool.permissionBLE(this, lowPermissionArray)) {
                    startActivity<MainActivity>()
                    finish()
                }
            }
        }, 2000)
    }

    /**
     * The two SDK branches differ only in which set they recheck, and any other request code is
     * ignored.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only this request code is handled, and only the first grant result is read. A grant
            // also calls notPermission = 0. Both outcomes recheck the full set.
            if (requestCode == PermissionTool.REQUEST_CODE_ACCESS_COARSE_LOCATION) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionTool.notPermission = 0
                    if (PermissionTool.permissionBLE(this, permissionArray)) {
                        startActivity<MainActivity>()
                        finish()
                    }
                } else {
                    if (PermissionTool.permissionBLE(this, permissionArray)) {
                        startActivity<MainActivity>()
                        finish()
                    }
                }
            }
        } else {
            if (requestCode == PermissionTool.REQUEST_CODE_ACCESS_COARSE_LOCATION) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PermissionTool.notPermission = 0
                    if (PermissionTool.permissionBLE(this, lowPermissionArray)) {
                        startActivity<MainActivity>()
                        finish()
                    }
                } else {
                    if (PermissionTool.permissionBLE(this, lowPermissionArray)) {
                        startActivity<MainActivity>()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Any request code or result code leads to the same recheck. Returning from any activity
     * started here can therefore open the main screen once the whole set is granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (PermissionTool.permissionBLE(this, permissionArray)) {
                startActivity<MainActivity>()
                finish()
            }
        } else {
            if (PermissionTool.permissionBLE(this, lowPermissionArray)) {
                startActivity<MainActivity>()
                finish()
            }
        }
    }

    // Leaving within the two seconds drops the delayed check, so a closed splash opens nothing.
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
    }
}
