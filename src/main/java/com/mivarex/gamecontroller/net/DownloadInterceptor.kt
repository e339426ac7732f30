/*
 * Replaces each response's body with a DownloadResponseBody, so reading the body reports progress
 * through the given executor and listener; status and headers pass through unchanged.
 */
package com.mivarex.gamecontroller.net

import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.Executor

class DownloadInterceptor(private val mExecutor:Executor, private val mDownloadListener: DownloadListener) : Interceptor{
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val response = chain.proceed(request)
        return response.newBuilder()
                .body(DownloadResponseBody(response.body()!!,mExecutor,mDownloadListener))
                .build()
    }

}
