/*
 * Lists a device's timers as numbered rows with on/off switches. Flipping a switch sends the timer
 * switch command for that timer number to bleDevice and then reports the number and new state
 * through timingEditSwitchCheck. A long press reports the timer number through timingLongCLick.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.Switch
import android.widget.TextView
import com.evnovio.kutil.widget.SimpleAdapter2
import com.clj.fastble.data.BleDevice
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.BleTimingBean
import com.example.feng.ktcurtainscontroller.ble.AgreementCommand

class SettingTimingListRecyclerAdapter(
    var bleDevice: BleDevice?,
    var timingLongCLick: (Int) -> Unit,
    var timingEditSwitchCheck: (Int, Boolean) -> Unit
) : SimpleAdapter2<BleTimingBean>(R.layout.recycler_setting_timing) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: BleTimingBean) {
        // Only the last row hides its separator. The else branch restores it, since a recycled
        // view may come from a last row.
        if (position == dataList.size - 1) {
            itemView.findViewById<View>(R.id.separationLine).visibility = View.GONE
        } else {
            itemView.findViewById<View>(R.id.separationLine).visibility = View.VISIBLE
        }
        // The listener of the timer this row showed before is dropped first, so setting the state
        // sends nothing.
        itemView.findViewById<Switch>(R.id.switchItem).setOnCheckedChangeListener(null)
        itemView.findViewById<Switch>(R.id.switchItem).isChecked = data.timingState
        itemView.findViewById<Switch>(R.id.switchItem)
            .setOnCheckedChangeListener { _, isChecked ->
                bleDevice?.let {
                    // Timing slots are numbered from 1
                    val timingNumber = position + 1
                    AgreementCommand.sendTimingSwitchCommand(
                        device = it,
                        timingTag = timingNumber,
                        isOpen = isChecked
                    )
                    timingEditSwitchCheck(timingNumber, isChecked)
                }
            }
        // The label uses the same 1-based number as the command. For example, position 0 reads as
        // the timing text followed by 1.
        itemView.findViewById<TextView>(R.id.tvItemName).text = itemView.context.getString(R.string.timing) +" "+ (position + 1)
        itemView.setOnLongClickListener {
            timingLongCLick(position + 1)
            // Returning false leaves the long press unconsumed.
            false
        }
    }
}
