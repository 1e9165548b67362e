/*
 * Binds saved Bluetooth device entries into list rows for SimpleAdapter2. Each row shows the
 * stored name and a connected or not-connected label chosen from bleState, and a tap on the row
 * hands that entry to the itemClick callback.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleSaveBean

/*
* description:
* 刚打开界面时显示
* */
class TimelySaveBleDeviceReclerViewAdapter(var itemClick:(BleSaveBean)->Unit):SimpleAdapter2<BleSaveBean>(R.layout.recycler_saveble){
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleSaveBean) {
        itemView.findViewById<TextView>(R.id.tvDeviceName).text = data.bleName
        itemView.findViewById<TextView>(R.id.tvDeviceState).text = if(data.bleState){
            context.getString(R.string.connected)
        }else{
            context.getString(R.string.dontConnect)
        }
        itemView.setOnClickListener {
            itemClick.invoke(data)
        }
        // The separator is hidden only on the last row and shown on every other row. For a list of
        // 3 entries, positions 0 and 1 keep the line and position 2 hides it.
        if (position == dataList.size-1){
            itemView.findViewById<LinearLayout>(R.id.vSeparationLine).visibility = View.GONE
        } else {
            itemView.findViewById<LinearLayout>(R.id.vSeparationLine).visibility = View.VISIBLE
        }
    }
}
