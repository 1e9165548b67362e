/*
 * Shows seven weekday rows, each with a check box bound to one Boolean in dataList. Each toggle
 * writes the box's new state straight back into dataList at that row's position, so the caller
 * reads the chosen days from the list itself.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R

class SettingTimingWeekOfDayRecyclerAdapter :
    SimpleAdapter2<Boolean>(R.layout.recycler_setting_timing_weekofday) {
    override fun bindData2(context: Context, itemView: View, position: Int, data: Boolean) {
        itemView.findViewById<TextView>(R.id.itemName).text = position2String(context, position)
        // The listener of the day this row showed before is dropped first, so setting the state
        // writes nothing.
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck).setOnCheckedChangeListener(null)
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck).isChecked = data
        // A toggle changes only the list entry. Nothing is rebound or notified.
        itemView.findViewById<AppCompatCheckBox>(R.id.itemCheck)
            .setOnCheckedChangeListener { _, isChecked ->
                dataList[position] = isChecked
            }
    }

    /**
     * Builds all seven day strings on every call and picks one by index. Only positions 0 to 6 are
     * valid, so a dataList longer than seven entries makes this throw.
     */
    fun position2String(context: Context, position: Int) = arrayOf(
        context.getString(R.string.week0), context.getString(R.string.week1),
        context.getString(R.string.week2), context.getString(R.string.week3),
        context.getString(R.string.week4), context.getString(R.string.week5),
        context.getString(R.string.week6)
    )[position]
}
