/*
 * Shows one row per SceneOperationBean with the device's name and a connected or not-connected
 * label. Taps and long presses pass the row's position and bean to the caller's callbacks.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.SceneOperationBean

class SceneDeviceRecyclerAdapter(
    var itemClick: (Int, SceneOperationBean) -> Unit,
    var itemLongClick: (Int, SceneOperationBean) -> Unit
) :
    SimpleAdapter2<SceneOperationBean>(R.layout.recycler_scene_device) {
    override fun bindData2(
        context: Context,
        itemView: View,
        position: Int,
        data: SceneOperationBean
    ) {
        itemView.findViewById<TextView>(R.id.tvDeviceName).text = data.bleDevice?.bleName

        itemView.findViewById<TextView>(R.id.tvDeviceState).text = context.getString(
            if (data.bleDevice?.bleState == true) {
                R.string.connected
            } else {
                R.string.dontConnect
            }
        )
        itemView.setOnClickListener {
            itemClick(position, data)
        }
        // The position is captured at bind time. Returning true consumes the long press, so no
        // click follows it.
        itemView.setOnLongClickListener {
            itemLongClick(position, data)
            true
        }
    }
}
