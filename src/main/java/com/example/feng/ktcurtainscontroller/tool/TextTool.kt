/*
 * Turns a device-type code into a localized name, and checks a received byte frame against an XOR
 * checksum held in its last byte.
 */
package com.example.feng.ktcurtainscontroller.tool

import android.content.Context

import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.remote.Contact

class TextTool {

    companion object {
        fun getDeviceTypeString(context: Context, deviceType: Int): String {
            // Starts with the baiye string, so any code matching none of the six types also yields
            // it.
            var string: String = context.getString(R.string.device_baiye)
            if (deviceType == Contact.baiye_TYPE)
                string = context.getString(R.string.device_baiye)
            else if (deviceType == Contact.chuizhi_TYPE)
                string = context.getString(R.string.device_vertical)
            else if (deviceType == Contact.fengchao_TYPE)
                string = context.getString(R.string.device_fengchao)
            else if (deviceType == Contact.xianggelila_TYPE)
                string = context.getString(R.string.device_xianggelila)
            else if (deviceType == Contact.juanlian_TYPE)
                string = context.getString(R.string.device_juan)
            else if (deviceType == Contact.rousha_TYPE)
                string = context.getString(R.string.device_rousha)
            return string
        }

        // XOR over all bytes but the last, compared with the last byte
        fun jiaoyan(data: ByteArray): Boolean {
            var xOR: Byte = 0

            // The running XOR covers every byte but the last: for 01 02 03, 01 xor 02 = 03, which
            // matches the last byte, so the result is true.
            for (byte in data.dropLast(1)) {
                xOR = (byte.toInt() xor xOR.toInt()).toByte()
            }
            // A one-byte array passes only when that byte is 0; an empty array has no last byte,
            // so this index lookup throws.
            return xOR == data[data.size - 1]
        }

    }
}
