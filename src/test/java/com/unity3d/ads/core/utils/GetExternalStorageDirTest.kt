/*
 * Checks two ways of finding external storage. getExternalStorageDir takes the directory of the
 * primary volume registered with StorageManager. legacyExternalStorageDir returns Environment's
 * external directory while storage is mounted, read-only or not, and null otherwise.
 */
package com.unity3d.ads.core.utils

import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

@RunWith(RobolectricTestRunner::class)
class GetExternalStorageDirTest {
    @Test
    fun storageDirComesFromThePrimaryVolumeOrTheMountState() {
        val context = RuntimeEnvironment.getApplication()
        val dir = File("/storage/primary")
        // The volume is marked primary and mounted, so its path is the expected result.
        val volume = StorageVolumeBuilder("primary", dir, "Primary", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true)
            .build()
        shadowOf(context.getSystemService(StorageManager::class.java)).addStorageVolume(volume)
        assertEquals(dir, getExternalStorageDir(context))

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val legacy = legacyExternalStorageDir()
        assertEquals(Environment.getExternalStorageDirectory(), legacy)
        // A read-only mount still gives the same directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY)
        assertEquals(legacy, legacyExternalStorageDir())
        // Removed storage gives null.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
        assertNull(legacyExternalStorageDir())
    }
}
