/*
 * Builds one Retrofit client for the config check service and turns check arguments into a JSON
 * POST. The lazily created instance owns the service, and check puts keywords, cmpmethod, version
 * and imei into the body. It also fills headers and the path with appid, a timestamp and the
 * device model. It returns an unsent Call that the caller must enqueue.
 */
package com.mivarex.gamecontroller.net

import android.os.Build
import java.text.SimpleDateFormat
import java.util.Date
import okhttp3.MediaType
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class VersionCheckFactory {

    private val TAG = "VersionCheckFactory"

    private var mVersioncheckService: VersioncheckService? = null

    init {
        val retrofit = Retrofit.Builder()
            .baseUrl("http://config.vendor.example:8088/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        mVersioncheckService = retrofit.create(VersioncheckService::class.java)
    }

    fun check(
        appid: String,
        keywords: String,
        cmpmethod: Int,
        version: String,
        imei: String?
    ): Call<VersionCheckBean>? {
        val versionCheckParam = JSONObject()
        versionCheckParam.put("keywords", keywords)
        versionCheckParam.put("cmpmethod", cmpmethod)
        versionCheckParam.put("version", version)
        versionCheckParam.put("imei", imei)
        // The JSON object is serialized once here, so later changes to versionCheckParam do not
        // reach the request.
        val requestBody = RequestBody.create(
            MediaType.parse("application/json; charset=utf-8"), versionCheckParam.toString()
        )
        // Arguments bind by position to the service's parameters, so appid fills the AppID header,
        // the path segment and BsAppID, and "close" fills Connection.
        return mVersioncheckService?.check(
            appid, timeStamp(), "", "close", appid, appid , Build.MODEL,
            requestBody
        )
    }

    private fun timeStamp(): String {
        // Uses the device's default time zone and a 24-hour clock with second precision.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(Date(System.currentTimeMillis()))
    }

    companion object {
        /**
         * SYNCHRONIZED makes concurrent first accesses build a single instance, and so a single
         * Retrofit client.
         */
        val instance: VersionCheckFactory by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            VersionCheckFactory()
        }
    }

}
