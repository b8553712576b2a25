/*
 * Resolves the primary external storage root, using the StorageManager volume API on Android 11
 * (R) and later and the deprecated Environment lookup before that; either path returns null when
 * no directory is available.
 */
package com.unity3d.ads.core.utils

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import androidx.annotation.RequiresApi
import java.io.File

fun getExternalStorageDir(context: Context): File? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        primaryStorageVolumeDir(context)
    } else {
        legacyExternalStorageDir()
    }

@Suppress("DEPRECATION")
fun legacyExternalStorageDir(): File? =
    when (Environment.getExternalStorageState()) {
        // A read-only mount still yields a directory; any other state gives null.
        Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY -> {
            Environment.getExternalStorageDirectory()
        }
        else -> null
    }

@RequiresApi(Build.VERSION_CODES.R)
fun primaryStorageVolumeDir(context: Context): File? =
    context
        .getSystemService(StorageManager::class.java)
        ?.primaryStorageVolume
        ?.directory
