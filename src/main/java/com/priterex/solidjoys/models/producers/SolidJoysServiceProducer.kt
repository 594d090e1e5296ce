/*
 * Creates a Retrofit implementation of SolidJoysService in one call. An OkHttp client carries an
 * AuthInterceptor built from the api_token string resource. Moshi decodes with the JSON:API
 * adapter factory and then the Kotlin reflection factory. RxJava call adapters let interface
 * methods return observables. The base URL is the api_url string resource, and Retrofit rejects a
 * base URL that does not end in a slash.
 */
package com.priterex.solidjoys.models.producers

import android.content.Context

import com.priterex.solidjoys.R
import com.priterex.solidjoys.servercommunication.AuthInterceptor
import com.priterex.solidjoys.servercommunication.SolidJoysService
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import moe.banana.jsonapi2.JsonApiAdapterFactory

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * Builds the API client from the api_url and api_token settings.
 */
class SolidJoysServiceProducer {

    fun createSolidJoysService(context: Context): SolidJoysService {
        val client = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(context.getString(R.string.api_token)))
                .build()
        // Moshi tries factories in the order they were added, so JSON:API documents are matched
        // before the general Kotlin class adapter.
        val moshi = Moshi.Builder().add(JsonApiAdapterFactory()).add(KotlinJsonAdapterFactory()).build()
        return Retrofit.Builder()
                .baseUrl(context.getString(R.string.api_url))
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
                .create(SolidJoysService::class.java)
    }
}
