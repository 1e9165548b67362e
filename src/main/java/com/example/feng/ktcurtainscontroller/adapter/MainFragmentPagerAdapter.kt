/*
 * Supplies two pager tabs, pairing each fixed title with the fragment at the same index in
 * fragmentList.
 */
package com.example.feng.ktcurtainscontroller.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MainFragmentPagerAdapter(
    fm: FragmentManager,
    var fragmentList: List<Fragment>
) : FragmentPagerAdapter(fm) {
    val mainTabTitle = arrayOf("场景控制", "本地控制")
    override fun getItem(position: Int): Fragment {
        return fragmentList[position]
    }

    /**
     * The count comes from the titles, so fragmentList needs at least two fragments or getItem(1)
     * throws.
     */
    override fun getCount(): Int {
        return mainTabTitle.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mainTabTitle[position]
    }
}
