/*
 * Base adapter where every row inflates the same layout and subclasses fill each row in bindData2.
 * Callers edit dataList directly, and getItemCount reads its size, so the adapter must be notified
 * after each change.
 */
package com.evnovio.kutil.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * 单一布局的 RecyclerView 适配器：每行用 layoutId 加载，数据在 dataList
 */
abstract class SimpleAdapter2<T>(private val layoutId: Int) : RecyclerView.Adapter<SimpleAdapter2.ViewHolder>() {
    val dataList = ArrayList<T>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(layoutId, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Hands the row view, its context and the item at that position to the subclass.
        bindData2(holder.itemView.context, holder.itemView, position, dataList[position])
    }

    override fun getItemCount(): Int = dataList.size

    abstract fun bindData2(context: Context, itemView: View, position: Int, data: T)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
