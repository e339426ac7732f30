/*
 * Wraps a response body so that each read from its source posts the download percentage to a
 * listener through an executor. Length and media type come straight from the wrapped body.
 */
package com.mivarex.gamecontroller.net

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source
import java.util.concurrent.Executor

class DownloadResponseBody(responseBody: ResponseBody, executor: Executor, downloadListener: DownloadListener) : ResponseBody(){
    var mResponseBody:ResponseBody
    var mExecutor:Executor
    var mDownloadListener:DownloadListener
    private val TAG = "DownloadResponseBody"
    init {
        mResponseBody = responseBody
        mDownloadListener = downloadListener
        mExecutor = executor
    }

    override fun contentLength(): Long {
        return mResponseBody.contentLength()
    }

    override fun contentType(): MediaType? {
        return mResponseBody.contentType()
    }

    /**
     * Each call makes a new counting wrapper whose total starts at zero.
     */
    override fun source(): BufferedSource {
        return Okio.buffer(source(mResponseBody.source()))
    }

    fun source(source: Source):Source{
        return object : ForwardingSource(source) {
            private var totalBytesRead = 0L
            override fun read(sink: Buffer, byteCount: Long): Long {
                val bytesRead = super.read(sink, byteCount)
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                // An unknown (-1) or empty length gives no percentage; 0 is reported instead.
                val contentLength = mResponseBody.contentLength()
                // Example: 500 of 2000 bytes read gives 500*100/2000 = 25; the product is computed
                // as a Long before toInt.
                var progress = if (contentLength > 0) (totalBytesRead * 100 / contentLength).toInt() else 0
                // A callback is posted on every read, including the final -1 read, which repeats
                // the last percentage.
                mExecutor.execute(Runnable { mDownloadListener.onProgress(progress) })
                return bytesRead
            }
        }
    }
}
