/*
 * Groups a device's model and OS version with app identity and a trace.
 */
package com.evnovio.updater

data class Bug(
    val model: String,
    val osVersion: String,
    val packageName: String,
    val appVersionName: String,
    val appVersionCode: Int,
    val trace: String
)
