/*
 * Adds an Authorization header in the form Token token="…" carrying the API token to each request,
 * then proceeds with the request.
 */
package com.priterex.solidjoys.servercommunication

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(val apiToken: String) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val modifiedRequest = chain.request().newBuilder().addHeader("Authorization", "Token token=\"$apiToken\"").build()
        return chain.proceed(modifiedRequest)

    }
}
