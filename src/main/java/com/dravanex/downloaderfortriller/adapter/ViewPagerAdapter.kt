/*
 * Supplies a view pager with fragments and their tab titles, kept in two parallel lists that are
 * read by position. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches
 * the resumed state.
 */
package com.dravanex.downloaderfortriller.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class ViewPagerAdapter(private val mContext: Context, fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private var fragments: ArrayList<Fragment> = ArrayList<Fragment>()
    private var titles: ArrayList<String> = ArrayList<String>()

    /**
     * Appends to both lists together so that a position always maps to the matching fragment and
     * title.
     */
    fun add(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }

}
