/*
 * Wraps reads and writes of devotionals, favorites and counts from SolidJoysOpenHelper in RxJava
 * Observables, plus one blocking lookup. Each Observable opens its own helper only when
 * subscribed, runs one operation, emits a single value, completes, and closes the helper in a
 * finally block. So no connection is shared between calls, and calls need no set order. Most paths
 * send exceptions to onError. The blocking lookup logs them to Crashlytics instead.
 */
package com.priterex.solidjoys.async

import android.content.Context

import com.crashlytics.android.Crashlytics
import com.priterex.solidjoys.R
import com.priterex.solidjoys.database.SolidJoysOpenHelper
import com.priterex.solidjoys.models.domain.Devotional

import rx.Observable
import rx.Subscriber

class DatabaseOperationsHandler {

    /**
     * Unlike the other Observables, this one has no catch block, so it never calls onError itself.
     */
    fun getDevotionalWriterObservable(context: Context, devotionals: Array<Devotional>?): Observable<Unit> {
        return Observable.create<Unit> { subscriber ->
            val db = SolidJoysOpenHelper(context)
            try {
                if(devotionals != null) {
                    for (d in devotionals) {
                        // Every incoming devotional is stored as not favorited, whatever flag it
                        // arrived with.
                        d.favorite = false
                        d.monthday = d.getMonthDayInt(d.month, d.day)
                    }
                }
                // Runs even when devotionals is null, since only the loop is guarded.
                db.addDevoList(devotionals)

                subscriber?.onNext(Unit)
                subscriber?.onCompleted()
            } finally {
                db.close()
            }
        }
    }

    /**
     * With the default false, the count is not filtered by reference URL.
     */
    fun getDevotionalCountObservable(context: Context, excludeNullRefURLs: Boolean = false): Observable<Int> {
        return Observable.create<Int> { subscriber ->
            val db = SolidJoysOpenHelper(context)
            try {
                // Queries are scoped to the language string resource, so results follow the app's
                // resolved resources.
                val count = db.getDevoCount(context.getString(R.string.api_lang), excludeNullRefURLs)

                subscriber?.onNext(count)
                subscriber?.onCompleted()
            } catch (e: Exception) {
                subscriber?.onError(e)
            } finally {
                db.close()
            }
        }
    }

    fun getFavoritesObservable(context: Context): Observable<ArrayList<Devotional>> {
        return Observable.create<ArrayList<Devotional>> { subscriber -> retrieveFavoritesDb(context, subscriber) }
    }

    fun getDevotionalObservable(context: Context, monthDay: Int): Observable<Devotional> {
        return Observable.create<Devotional> { subscriber ->
            val db = SolidJoysOpenHelper(context)
            try {
                val devo = db.getDevo(context.getString(R.string.api_lang), monthDay)

                subscriber?.onNext(devo)
                subscriber?.onCompleted()
            } catch (e: Exception) {
                subscriber?.onError(e)
            } finally {
                db.close()
            }
        }
    }

    /**
     * Runs on the caller's thread. A null result means the query threw, and the exception has been
     * sent to Crashlytics.
     */
    fun getDevotionalByMonthDaySynchronous(context: Context, monthDay: Int): Devotional? {
        val db = SolidJoysOpenHelper(context)
        try {
            return db.getDevo(context.getString(R.string.api_lang), monthDay)
        } catch (e: Exception) {
            Crashlytics.logException(e)
            return null
        } finally {
            db.close()
        }
    }

    /**
     * Copies whatever getFavoriteDevos returns into a new ArrayList, one element at a time, to
     * match the Observable's element type.
     */
    private fun retrieveFavoritesDb(context: Context, subscriber: Subscriber<in ArrayList<Devotional>>?) {
        val db = SolidJoysOpenHelper(context)
        try {
            val list = ArrayList<Devotional>()
            val favorites = db.getFavoriteDevos(context.getString(R.string.api_lang))
            val iterator = favorites.iterator()
            while (iterator.hasNext()) {
                list.add(iterator.next())
            }

            subscriber?.onNext(list)
            subscriber?.onCompleted()
        } catch (e: Exception) {
            subscriber?.onError(e)
        } finally {
            db.close()
        }
    }

    fun favoriteDevotional(context: Context, devotional: Devotional?, favorite: Int?): Observable<Boolean> {
        return Observable.create<Boolean> { subscriber ->
            val db = SolidJoysOpenHelper(context)
            try {
                // A null devotional becomes an empty id, and a null favorite becomes 0.
                db.setDevoFavorite(devotional?.sjuid ?: "", favorite ?: 0)

                // Emits true whenever setDevoFavorite returns without throwing.
                subscriber?.onNext(true)
                subscriber?.onCompleted()
            } catch (e: Exception) {
                subscriber?.onError(e)
            } finally {
                db.close()
            }
        }
    }
}
