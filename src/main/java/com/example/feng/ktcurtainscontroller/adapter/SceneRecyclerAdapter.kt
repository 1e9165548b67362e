/*
 * Lists SceneBean names and highlights the row whose position equals selector. Taps and long
 * presses hand the position and bean to the caller's callbacks.
 */
package com.example.feng.ktcurtainscontroller.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.evnovio.kutil.widget.SimpleAdapter2
import com.example.feng.ktcurtainscontroller.R
import com.example.feng.ktcurtainscontroller.bean.SceneBean
import org.jetbrains.anko.backgroundColor

class SceneRecyclerAdapter(
    var itemClick: (Int, SceneBean) -> Unit,
    var itemLongClick: (Int, SceneBean) -> Unit
) : SimpleAdapter2<SceneBean>(R.layout.recycler_scene) {
    /**
     * Index of the highlighted row. The default of -1 matches no position, so nothing is
     * highlighted. Only bindData2 reads it, so the rows must be rebound after it changes.
     */
    var selector = -1
    override fun bindData2(context: Context, itemView: View, position: Int, data: SceneBean) {
        if (selector == position) {
            itemView.backgroundColor = ContextCompat.getColor(context, R.color.selectBackGround)
        } else {
            itemView.backgroundColor = ContextCompat.getColor(context, android.R.color.white)
        }
        itemView.findViewById<TextView>(R.id.tvSceneName).text = data.name
        itemView.setOnClickListener {
            itemClick(position, data)
        }
        itemView.setOnLongClickListener {
            itemLongClick(position, data)
            true
        }
    }
}
