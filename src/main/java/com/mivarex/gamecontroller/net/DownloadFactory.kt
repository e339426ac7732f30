/*
 * Downloads a file on a background thread and reports to a DownloadListener on the main thread.
 * Each downloadFirmware call builds its own OkHttp client, whose DownloadInterceptor wraps the
 * response body. As FileUtil.writeFile reads the stream, that wrapper drives onProgress, and
 * onFinish or onFailed follows. A single-thread executor runs the work; it is shut down after each
 * submission and recreated on the next call.
 */
package com.mivarex.gamecontroller.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.mivarex.gamecontroller.util.FileUtil
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class DownloadFactory {
    private var TAG = "DownloadFactory"
    private val DEFAULT_TIMEOUT: Long = 30 * 1000
    private lateinit var mExecutorService: ExecutorService

    init {
        mExecutorService = Executors.newSingleThreadExecutor()
    }

    /**
     * Posts each command to a Handler on the main looper.
     */
    class MainThreadExecutor : Executor {
        private var handler = Handler(Looper.getMainLooper())
        override fun execute(command: Runnable?) {
            handler.post(command)
        }
    }

    fun downloadFirmware(context: Context, url: String, filePath: String, downloadListener: DownloadListener) {
        var mainThreadExecutor = MainThreadExecutor()
        // The interceptor and the worker share this executor, so progress, finish and failure
        // callbacks all arrive on the main thread in the order they were posted.
        var downloadInterceptor = DownloadInterceptor(mainThreadExecutor, downloadListener)
        var builder = okhttp3.OkHttpClient.Builder()
            .addInterceptor(downloadInterceptor)
                .retryOnConnectionFailure(true)
                .connectTimeout(DEFAULT_TIMEOUT,TimeUnit.MILLISECONDS)
        val retrofit = Retrofit.Builder()
                .baseUrl("http://downloads.example")
                .client(builder.build())
                .build()
        var downloadService = retrofit.create(DownloadService::class.java)
        if (mExecutorService.isShutdown) {
            mExecutorService = Executors.newSingleThreadExecutor()
        }
        mExecutorService.execute(object :Runnable{
            override fun run() {
                try {
                    // A null body throws at the next line and, like any exception here, ends in
                    // onFailed.
                    var response: Response<ResponseBody> = downloadService.downloadFirmware(url).execute()
                    var byteStream = response.body()!!.byteStream()
                    var file = FileUtil.writeFile(context, filePath, byteStream)
                    mainThreadExecutor.execute(Runnable { downloadListener.onFinish(file) })
                } catch (e: Exception) {
                    e.printStackTrace()
                    mainThreadExecutor.execute(Runnable { downloadListener.onFailed(e.toString()) })

                }
            }
        })
        // The thread ends once this download is done; a later download starts a new one.
        mExecutorService.shutdown()
    }

    /**
     * shutdownNow interrupts the worker and drops tasks not yet started; the next downloadFirmware
     * sees isShutdown and makes a new executor.
     */
    fun cancel() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
    }
}
