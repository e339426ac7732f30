/*
 * Checks for a newer calibration game list and downloads it when the server reports one. It reads
 * the stored file path and takes the current version from the file name. The request runs as a
 * LinkRunnableManager task, and a successful download stores the new path. That new file name then
 * becomes the version sent on the next check.
 */
package com.mivarex.gamecontroller.net

import android.content.Context
import com.mivarex.bsperipheral.utils.SpUtils
import com.mivarex.gamecontroller.util.Utils
import java.io.File
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object VersionChecker {

    private const val CALIBRATION_GAME_LIST = "Calibration_GameList"
    /**
     * Passes version into the factory's keywords parameter and otaChannel into its version
     * parameter, with cmpmethod fixed at 1.
     */
    private fun checkVersion(
        context: Context,
        appId: String,
        version: String,
        otaChannel: String,
        onResult: ((VersionCheckBean) -> Unit)
    ) {
        // Both callbacks call next(), so the manager moves on whether the request fails or gets a
        // response.
        LinkRunnableManager.start {
            VersionCheckFactory.instance.check(
                appId, version, 1, otaChannel,
                Utils.getMiuiImei(context)
            )?.enqueue(object : Callback<VersionCheckBean> {
                override fun onFailure(call: Call<VersionCheckBean>, t: Throwable) {
                    LinkRunnableManager.next()
                }

                override fun onResponse(
                    call: Call<VersionCheckBean>,
                    response: Response<VersionCheckBean>
                ) {
                    // A response without a body skips onResult, but it still releases the manager
                    // through next().
                    response.body()?.let {
                        println("checkVersion $it")
                        onResult.invoke(it)
                    }
                    LinkRunnableManager.next()
                }
            })
        }

    }


    fun checkCalibrationGameListVersion(context: Context) {
        val tempUrl = SpUtils.getInstance().getString(SpUtils.SP_CALIBRATION_GAME_LIST)
        // The stored file name starts with its version, followed by "_"
        val keywords = if (tempUrl.isEmpty()) {
            "0"
        } else {
            // For example, ".../3_list.json" gives "3_list.json" and keywords "3". A name without
            // "_" is used whole, and a value with no "/" is kept entire because lastIndexOf
            // returns -1.
            val fileName = tempUrl.substring(tempUrl.lastIndexOf("/") + 1)
            val tempKeyWords = fileName.split("_")

            tempKeyWords[0]
        }

        // CALIBRATION_GAME_LIST reaches the request's version field through checkVersion's
        // argument order.
        checkVersion(context, "2000005050", keywords, CALIBRATION_GAME_LIST){ versionBean ->
            if (versionBean.Code == 0) {
                val appInfo = AppUpgradeInfo(versionBean.Data.KeyWords,versionBean.Data.FileUrl,versionBean.Data.Description,versionBean.Data.FileLen)
                // Strips a fixed host prefix from the download URL and names the file after its
                // last path segment.
                DownloadFactory().downloadFirmware(
                    context,
                    appInfo.downloadUrl.replace("http://files.vendor.example",""),
                    appInfo.downloadUrl.substring(appInfo.downloadUrl.lastIndexOf("/") + 1),
                    object : DownloadListener {
                        override fun onFinish(file: File) {
                            // Saving the path here is what moves the version forward for the next
                            // check.
                            SpUtils.getInstance().put(SpUtils.SP_CALIBRATION_GAME_LIST, file.path)
                        }

                        override fun onProgress(progress: Int) {
                        }

                        override fun onFailed(err: String) {
                        }

                    }
                )
            }
        }
    }

}
