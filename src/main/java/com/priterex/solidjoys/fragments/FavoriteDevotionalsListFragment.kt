/*
 * Shows the user's favorite devotionals in a vertical list, which it loads from the database
 * through an Rx observable, and switches among loading, error and content views. The fragment is
 * its own Observer: onNext stores the list, onCompleted shows it, and onError logs the failure and
 * shows the error view, whose reload button runs the load again. The list and the first visible
 * position go into the saved state, so a recreated view restores them without a query. An item
 * click passes that devotional's day of year to the host context, which must implement the
 * listener interface.
 */
package com.priterex.solidjoys.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.crashlytics.android.Crashlytics
import com.priterex.solidjoys.R
import com.priterex.solidjoys.adapters.DevotionalRecyclerViewAdapter
import com.priterex.solidjoys.adapters.DividerItemDecoration
import com.priterex.solidjoys.async.DatabaseOperationsHandler
import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.viewholders.FragmentFavoriteDevotionalsViewHolder

import java.util.ArrayList

import rx.Observer
import rx.android.app.AppObservable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class FavoriteDevotionalsListFragment() : Fragment(), View.OnClickListener, DevotionalRecyclerViewAdapter.OnItemClickListener, Observer<ArrayList<Devotional>> {

    private val SCROLL_BY = "SCROLL_BY"
    private val LIST_OF_DEVOTIONALS = "LIST_OF_DEVOTIONALS"
    private var scrollPosition : Int = 0
    private var devotionalList : ArrayList<Devotional>? = null
    private var linearLayoutManager : LinearLayoutManager? = null
    private var holder : FragmentFavoriteDevotionalsViewHolder? = null
    private val databaseHandler : DatabaseOperationsHandler = DatabaseOperationsHandler()
    private var listener : FavoriteDevotionalsListFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the instance across configuration changes, so devotionalList and scrollPosition
        // can survive even without the bundle.
        setRetainInstance(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_favorite_devotionals, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        holder = FragmentFavoriteDevotionalsViewHolder(view)
        holder?.reload?.setOnClickListener(this)

        // Values from the bundle replace the retained fields, and a restored list means no query
        // runs below.
        if(savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt(SCROLL_BY)
            devotionalList = savedInstanceState.getParcelableArrayList(LIST_OF_DEVOTIONALS)
        }

        linearLayoutManager = LinearLayoutManager(activity)
        holder?.devotionalList?.setLayoutManager(linearLayoutManager)

        holder?.devotionalList?.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL_LIST))
        holder?.devotionalList?.setItemAnimator(DefaultItemAnimator())
        holder?.devotionalList?.setHasFixedSize(true)

        // A null list starts a fresh load, whether it was never loaded or was not saved; an empty
        // list is shown as content.
        if(devotionalList != null) {
            showContent()
        } else {
            showLoading()
            loadDevotionalsFromDb()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        // If the layout manager has been cleared this falls back to 0; showContent later scrolls
        // to this index.
        outState?.putInt(SCROLL_BY, linearLayoutManager?.findFirstVisibleItemPosition() ?: 0)
        outState?.putParcelableArrayList(LIST_OF_DEVOTIONALS, devotionalList)
        super.onSaveInstanceState(outState)
    }

    private fun showLoading() {
        holder?.errorLayout?.setVisibility(View.GONE)
        holder?.loadingLayout?.setVisibility(View.VISIBLE)
        holder?.devotionalList?.setVisibility(View.GONE)
    }

    private fun showError() {
        holder?.errorLayout?.setVisibility(View.VISIBLE)
        holder?.loadingLayout?.setVisibility(View.GONE)
        holder?.devotionalList?.setVisibility(View.GONE)
    }

    private fun showContent() {
        holder?.errorLayout?.setVisibility(View.GONE)
        holder?.loadingLayout?.setVisibility(View.GONE)
        holder?.devotionalList?.setVisibility(View.VISIBLE)

        // Each call builds a new adapter, so a reload replaces the previous adapter rather than
        // updating it.
        var adapter = DevotionalRecyclerViewAdapter(devotionalList)
        adapter.setOnItemClickListener(this)
        holder?.devotionalList?.setAdapter(adapter)
        // For example, if item 12 was first visible when the state was saved, the list reopens
        // with item 12 at the top.
        linearLayoutManager?.scrollToPosition(scrollPosition)

        fadeInList()
    }

    fun loadDevotionalsFromDb() {
        // The query is subscribed on the io scheduler and its results arrive on the main thread,
        // where the view updates in the callbacks are made.
        AppObservable.bindFragment(this, databaseHandler.getFavoritesObservable(activity))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this)
    }

    /**
     * Only stores the list, because the views change in onCompleted; if the stream emits more than
     * once, the last list is the one shown.
     */
    override fun onNext(t: ArrayList<Devotional>?) {
        devotionalList = t
    }

    /**
     * If the stream completes without emitting, devotionalList keeps its previous value, which may
     * be null.
     */
    override fun onCompleted() {
        showContent()
    }

    override fun onError(e: Throwable?) {
        Crashlytics.logException(e)

        showError()
    }

    override fun onClick(v: View) {
        when(v.getId()) {
            R.id.reload -> {
                showLoading()
                loadDevotionalsFromDb()
            }
        }
    }

    private fun fadeInList() {
        holder?.devotionalList?.setVisibility(View.VISIBLE)

        // Below HONEYCOMB_MR1 the list appears without a fade.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return;
        }

        holder?.devotionalList?.setAlpha(0.0f);

        // Fades from alpha 0 to 1 over the platform's long animation time.
        holder?.devotionalList?.animate()?.setDuration(resources.getInteger(android.R.integer.config_longAnimTime).toLong())?.alpha(1.0f)?.setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation : Animator) {
                holder?.devotionalList?.setVisibility(View.VISIBLE)
            }
        })
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // Throws ClassCastException if the host does not implement the listener.
        listener = context as FavoriteDevotionalsListFragmentListener
    }

    override fun onDetach() {
        listener = null
        linearLayoutManager = null

        super.onDetach()
    }

    override fun onItemClick(view: View, position: Int) {
        // Sends day 1 when the list, the item or its day of year is null.
        listener?.favoriteChosen(devotionalList?.get(position)?.dayofyear ?: 1)
    }

}
