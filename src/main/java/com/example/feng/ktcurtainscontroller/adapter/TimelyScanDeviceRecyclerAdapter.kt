/*
 * Fills each list row with the scanned BleDevice's name and forwards taps on the row to the
 * itemClick callback, keeping no other state of its own.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R

class TimelyScanDeviceRecyclerAdapter(var itemClick:(BleDevice)->Unit):SimpleAdapter2<BleDevice>(R.layout.recycler_timely_scan) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleDevice) {
        itemView.findViewById<TextView>(R.id.tvDeviceName).text = data.name
        itemView.setOnClickListener {
            itemClick.invoke(data)
        }
    }
}
