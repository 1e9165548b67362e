/*
 * Inflates the toolbar layout, sets its title from the host activity's title, and finishes the
 * host activity when the left button is tapped.
 */
package com.example.feng.ktcurtainscontroller.ui.moudle.weight.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.example.feng.ktcurtainscontroller.R

class MyToolbarFragment : Fragment(){

    /**
     * Lazy, so the activity is first read in onCreateView while the fragment is attached, and that
     * value is kept afterwards.
     */
    val thisActivity: FragmentActivity? by lazy { activity }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.toolbar,container,false)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = thisActivity?.title
        val rlLeftButton = view.findViewById<RelativeLayout>(R.id.rlLeftButton)
        rlLeftButton.setOnClickListener {
            // Reads activity at click time rather than the cached thisActivity.
            activity?.finish()  }
        return view
    }
}
