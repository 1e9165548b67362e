/*
 * Supplies zero-padded hour and minute labels for time pickers, plus a running-time estimate from
 * a device's length, diameter and speed.
 */
package com.example.feng.ktcurtainscontroller.tool

class MyTimeSetTool {

    companion object {
        val Noon_Morning = 0
        val Noon_After = 1
        val hourList = (0..23).map {
            if (it < 10)
                "0$it"
            else
                it.toString()
        }.toMutableList()
        val minList = (0..59).map {
            if (it < 10)
                "0$it"
            else
                it.toString()
        }.toMutableList()


        fun calculationSpeedTime(currentDeviceLength:Int,currentDeviceDiameter:Double,currentDeviceSpeed:Int):Int{
            // Divides length by diameter/10·π·speed, multiplies by 60, truncates, then
            // integer-divides by 10: length 3000, diameter 40 and speed 30 give 3000/376.99·60 ≈
            // 477.5, then 477, then 47.
            return (currentDeviceLength.toDouble() / (currentDeviceDiameter/10f*Math.PI * currentDeviceSpeed)*60).toInt()/10
        }
    }
}
