/*
 * Parcelable holder for an upgrade's version, download URL, description and size, plus an optional
 * downloaded file.
 */
package com.mivarex.gamecontroller.net

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize
import java.io.File

@Parcelize
data class AppUpgradeInfo(
        var version: String,
        var downloadUrl: String,
        var description: String,
        var filesize: Int,
        var file: File? = null):Parcelable
