/*
 * Supplies ChantFragment pages to a ViewPager, four words per page, from the total word count
 * given at construction.
 */
package com.britetia.alcword_pass.ui

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter

class ChantPagerAdapter(val fm: FragmentManager, val size:Int):FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return ChantFragment.newInstance(position)
    }

    override fun getCount():Int {
        // Integer division drops any remainder: a size of 10 gives 2 pages, which cover positions
        // 0 to 7.
        return size / 4
    }
    override fun getItemPosition(item: Any): Int {
        // Causes adapter to reload all Fragments when
        // notifyDataSetChanged is called.
        return PagerAdapter.POSITION_NONE
    }
}
