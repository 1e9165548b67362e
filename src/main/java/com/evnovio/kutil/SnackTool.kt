/*
 * Shows a Snackbar anchored to the first child of the activity's content view; the resource-id
 * overload resolves the text and delegates to the CharSequence one.
 */
package com.evnovio.kutil

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import com.google.android.material.snackbar.Snackbar

fun Activity.showSnack(
    @StringRes textRes: Int,
    duration: Int = Snackbar.LENGTH_SHORT,
    @StringRes actionTextRes: Int = 0,
    action: ((Snackbar) -> Unit)? = null
) = showSnack(getString(textRes), duration, actionTextRes, action)

fun Activity.showSnack(
    text: CharSequence,
    duration: Int = Snackbar.LENGTH_SHORT,
    @StringRes actionTextRes: Int = 0,
    action: ((Snackbar) -> Unit)? = null
) {
    (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.apply {
        // If the content view is not a ViewGroup or has no children, nothing is shown.
        val snack = Snackbar.make(this, text, duration)
        // An action button appears only when both a callback and a nonzero label resource are
        // given; the callback receives the snackbar.
        if (action != null && actionTextRes != 0) {
            snack.setAction(actionTextRes) { action.invoke(snack) }
        }
        snack.show()
    }
}
