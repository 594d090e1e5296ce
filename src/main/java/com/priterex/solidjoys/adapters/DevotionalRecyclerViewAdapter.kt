/*
 * Binds a list of devotionals to favorite_list_item rows showing title, calendar date and
 * scripture references. Each DevotionalViewHolder gets the click listener when it is created, and
 * the bound Devotional is stored as the row's tag so a click handler can read it back.
 */
package com.priterex.solidjoys.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.priterex.solidjoys.R
import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.models.domain.ScriptureReference

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Adapter for the recycler view.
 *
 * @see RecyclerView.Adapter
 */
class DevotionalRecyclerViewAdapter(private val mDevotionalList: ArrayList<Devotional>?) :
    RecyclerView.Adapter<DevotionalViewHolder>() {

  private var itemClickListener: OnItemClickListener? = null

  private val format: SimpleDateFormat = SimpleDateFormat("MMMM d")

  /**
   * One Calendar is reused for every bind, so it is only valid right after being set.
   */
  private val calendarInstance: Calendar = Calendar.getInstance()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DevotionalViewHolder {
    val view = LayoutInflater.from(parent.context).
        inflate(R.layout.favorite_list_item, parent, false)
    return DevotionalViewHolder(view, itemClickListener)
  }

  override fun onBindViewHolder(holder: DevotionalViewHolder, position: Int) {
    val devotional: Devotional? = mDevotionalList?.get(position)
    // Each opening parenthesis starts a new line, putting any bracketed part of the title under
    // the main text.
    holder.holder?.titleText?.text = devotional?.title?.replace("(", "\n(")
    // Moves the calendar to that day of the current year; day 32 formats as "February 1".
    calendarInstance.set(Calendar.DAY_OF_YEAR, devotional?.dayofyear!!)
    holder.holder?.date?.text = format.format(calendarInstance.time)
    holder.holder?.scriptureText?.text = getScriptureRefString(devotional)
    holder.itemView.tag = devotional
  }

  /**
   * Joins each reference's book name and start chapter with commas, e.g. "John 3, Romans 8"; a
   * null devotional or no references gives an empty string.
   */
  private fun getScriptureRefString(devotional: Devotional?): String {
    var scriptureRef = ""
    if (devotional == null) return scriptureRef
    var i = 0
    for (reference: ScriptureReference in devotional.scriptureReferences) {
      if (i != 0) scriptureRef += ", "
      scriptureRef += "${reference.bookName} ${reference.startChapter}"
      i++
    }
    return scriptureRef
  }

  override fun getItemCount(): Int {
    return mDevotionalList?.size ?: 0
  }

  /**
   * Only holders created after this call receive the listener, since it is handed over in
   * onCreateViewHolder.
   */
  fun setOnItemClickListener(mItemClickListener: OnItemClickListener) {
    this.itemClickListener = mItemClickListener
  }

  interface OnItemClickListener {
    fun onItemClick(view: View, position: Int)
  }
}
