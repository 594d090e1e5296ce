/*
 * Supplies a pager with one DevotionalFragment per day of the current year, where page index maps
 * to day of year.
 */
package com.priterex.solidjoys.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

import com.priterex.solidjoys.fragments.DevotionalFragment
import com.priterex.solidjoys.hacks.HackFragmentPagerAdapter
import com.priterex.solidjoys.models.domain.Devotional

import java.util.Calendar

/**
 * Adapter for the devotional pager.
 */
class DevotionalPagerAdapterHack(
    var fragmentManager: FragmentManager,
    var snippetText: String) : HackFragmentPagerAdapter(fragmentManager) {

  /**
   * Starts at 366 and is replaced on the first getCount call, because the expiry time starts at
   * zero.
   */
  private var cachedCount: Int = 366
  private var cacheExpiryTime: Long = 0

  override fun getCount(): Int {
    if (System.currentTimeMillis() > cacheExpiryTime) {
      // Recomputed at most once a day: 365 or 366 for the current year.
      cachedCount = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_YEAR)
      cacheExpiryTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24)
    }
    return cachedCount
  }

  override fun getItem(position: Int): Fragment? {
    val calendarInstance = Calendar.getInstance()
    // DAY_OF_YEAR starts at 1, so position 59 gives March 1 in a common year but February 29 in a
    // leap year; MONTH is zero-based, hence the +1 below.
    calendarInstance.set(Calendar.DAY_OF_YEAR, position + 1)
    return DevotionalFragment.newInstance(
        Devotional().getMonthDayInt(
            calendarInstance.get(Calendar.MONTH) + 1,
            calendarInstance.get(Calendar.DAY_OF_MONTH)
        ), snippetText)
  }
}
