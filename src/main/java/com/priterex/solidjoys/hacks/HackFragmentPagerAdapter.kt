package com.priterex.solidjoys.hacks

import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * FragmentPagerAdapter that exposes the tag under which it adds each page's fragment, so the
 * host can find a page's fragment with findFragmentByTag.
 */
abstract class HackFragmentPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    companion object {
        /**
         * The same name FragmentPagerAdapter gives the fragment of item id on the pager viewId.
         */
        fun makeFragmentName(viewId: Int, id: Long): String {
            return "android:switcher:$viewId:$id"
        }
    }
}
