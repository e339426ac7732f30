/*
 * Download callbacks; DownloadFactory delivers all of them on the main thread.
 */
package com.mivarex.gamecontroller.net

import java.io.File

interface DownloadListener {
    fun onFinish(file:File)

    fun onProgress(progress:Int)

    fun onFailed(err:String)
}
