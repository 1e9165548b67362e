/*
 * Binds each BleDeviceBean to a row that shows its device name, and passes that bean to itemClick
 * when the row is tapped.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleDeviceBean

class SceneAddDeviceRecyclerAdapter(var itemClick: (BleDeviceBean) -> Unit) :
    SimpleAdapter2<BleDeviceBean>(R.layout.recycler_scene_add_device) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleDeviceBean) {
        itemView.findViewById<TextView>(R.id.tvItemName).text = data.bleDevice.name
        // The state label is hidden for every row in this list.
        itemView.findViewById<TextView>(R.id.tvSettingState).visibility = View.GONE
        itemView.setOnClickListener {
            itemClick(data)
        }
    }

}
