/*
 * Retrofit interface that returns RxJava Observables: one call fetches devotionals for a language,
 * the other fetches a single snippet by its path key.
 */
package com.priterex.solidjoys.servercommunication

import com.priterex.solidjoys.models.domain.Devotional
import com.priterex.solidjoys.models.domain.Snippet

import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

interface SolidJoysService {

    /**
     * Asks for up to 400 resources in one page, and appends lang to the fixed query.
     */
    @GET("collections/lojscgpq/resources?page[size]=400")
    @Headers("User-Agent: ANDROID")
    fun getDevotionals(@Query("lang") lang: String): Observable<Array<Devotional>>

    @GET("snippets/{snippet}")
    fun getSnippet(@Path("snippet") snippet: String): Observable<Snippet>
}
