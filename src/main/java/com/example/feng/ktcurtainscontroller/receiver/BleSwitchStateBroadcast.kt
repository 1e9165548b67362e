/*
 * Forwards each Bluetooth adapter state change to a single listener. registerReceiver builds the
 * receiver, registers it for ACTION_STATE_CHANGED on the given context and returns it, so the
 * caller can unregister it later.
 */
package com.example.feng.ktcurtainscontroller.receiver

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * 监听蓝牙开关状态，把新的状态（BluetoothAdapter.STATE_*）交给监听者
 */
class BleSwitchStateBroadcast(private val listener: OnBleSwitchChangeListener) : BroadcastReceiver() {

    interface OnBleSwitchChangeListener {
        fun onBleSwitchChange(changeCode: Int)
    }

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
            // A broadcast without EXTRA_STATE reaches the listener as BluetoothAdapter.ERROR.
            listener.onBleSwitchChange(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR))
        }
    }

    companion object {
        fun registerReceiver(context: Context, listener: OnBleSwitchChangeListener): BleSwitchStateBroadcast {
            val receiver = BleSwitchStateBroadcast(listener)
            context.registerReceiver(receiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
            return receiver
        }
    }
}
