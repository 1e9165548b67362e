// Stand-in for small Anko helpers (org.jetbrains.anko): toast, colours, locationManager.
package org.jetbrains.anko

import android.content.Context
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import android.widget.Toast

fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

/**
 * Reading throws UnsupportedOperationException here, where Anko throws its own AnkoException.
 */
var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

val Context.locationManager: LocationManager
    get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager
