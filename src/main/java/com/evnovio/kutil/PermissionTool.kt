/*
 * Checks that GPS is on and that runtime permissions are granted, and moves on to a target
 * activity once they are. permissionBLE is the core check: if any listed permission is missing, it
 * requests the whole list and counts the failure in the shared notPermission counter. The two
 * inline helpers both go through permissionBLE; when it passes, they start activity T and finish
 * the current one. permissionRequest is meant to be called from the permission-result callback.
 * getPermissionOrGotoMainActivity performs the first check.
 */
package com.evnovio.kutil

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.jetbrains.anko.locationManager
import org.jetbrains.anko.startActivity

class PermissionTool {
    companion object {
        const val REQUEST_CODE_ACCESS_COARSE_LOCATION: Int = 333
        // Number of consecutive checks that found a missing permission
        var notPermission: Int = 0


        fun showGPSContacts(context: Activity): Boolean {
            // Returns false right after showing the dialog, so the caller has to check again once
            // the user comes back from settings.
            if (!context.applicationContext.locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setTitle("GPS").setMessage(context.getString(R.string.permission_GPS))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.ok) { di: DialogInterface, _: Int ->
                        val intent = Intent()
                        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                        ActivityCompat.startActivityForResult(context, intent, 1, null)
                        di.dismiss()
                    }.show()
                return false;
            }
            return true
        }

        fun permissionBLE(activity: Activity, permissionList: Array<String>): Boolean {
            // Below Android M, permissions are granted at install time, so there is nothing to
            // request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
            for (element in permissionList) {
                if (ContextCompat.checkSelfPermission(activity, element) != PackageManager.PERMISSION_GRANTED) {
                    // Requests the full list, not only the missing entry, and stops at the first
                    // missing one.
                    ActivityCompat.requestPermissions(
                        activity,
                        permissionList,
                        REQUEST_CODE_ACCESS_COARSE_LOCATION
                    )
                    // The pre-increment makes the tenth consecutive failure (count 9 to 10) reset
                    // the counter, show the hint and close the activity.
                    if (++notPermission > 9) {
                        notPermission = 0
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.permissionHint),
                            Toast.LENGTH_SHORT
                        ).show()
                        activity.finish()
                    }
                    return false
                }
            }
            // A fully granted list clears the failure streak.
            notPermission = 0
            return true
        }

        inline fun <reified T : Activity> permissionRequest(
            context: Activity,
            permissions: Array<String>,
            requestCode: Int,
            grantResults: IntArray,
            successInvoker: () -> Unit,
            failureInvoker: () -> Unit,
            vararg params: Pair<String, Any?>
        ) {
            // Results carrying any other request code are ignored entirely.
            if (requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
                // Only the first grant result is examined, so the other entries of a
                // multi-permission request do not decide the branch.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    notPermission = 0
                    // Re-checks the whole list; if something is still missing, this requests it
                    // again and counts another failure.
                    if (permissionBLE(context, permissions)) {
                        context.startActivity<T>(*params)
                        context.finish()
                    }
                    // Runs whether or not the navigation above happened.
                    successInvoker()
                } else {
                    // Even after a denial, the list is re-checked, which prompts again and
                    // advances the failure counter toward finishing the activity.
                    if (permissionBLE(context, permissions)) {
                        context.startActivity<T>(*params)
                        context.finish()
                    }
                    failureInvoker()
                }
            }
        }

        inline fun <reified T : Activity> getPermissionOrGotoMainActivity(
            context: Activity,
            permissionArray: Array<String>,
            vararg params: Pair<String, Any?>
        ) {
            if (permissionBLE(context, permissionArray)) {
                context.startActivity<T>(*params)
                context.finish()
            }
        }
    }
}
