/*
 * Declares a single Retrofit POST to /api/checkcfg/{appId}. It binds the path and headers from
 * arguments, sends a raw JSON body and returns a Gson-converted VersionCheckBean call.
 */
package com.mivarex.gamecontroller.net

import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface VersioncheckService {
    @POST("/api/checkcfg/{appId}")
    fun check(
        @Header("AppID") appID: String,
        @Header("Timestamp") timestamp: String,
        @Header("Sign") sign: String,
        @Header("Connection") connect: String,
        @Path("appId") appId: String,
        @Header("BsAppID") bsAppID: String,
        @Header("Model") model: String,
        @Body versionCheckParam: RequestBody
    ): Call<VersionCheckBean>
}
