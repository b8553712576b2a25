/*
 * Values the SDK keeps in the app's shared preferences, so that they outlive the process.
 */
package io.bidmachine

import android.content.Context

object SdkPreferences {
    private const val NAME = "io.bidmachine.sdk_preferences"
    private const val PROCESS_START_TIME = "process_start_time"

    private fun preferences(context: Context) = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getProcessStartTime(context: Context): Long = preferences(context).getLong(PROCESS_START_TIME, 0L)

    fun setProcessStartTime(context: Context, ms: Long) {
        preferences(context).edit().putLong(PROCESS_START_TIME, ms).apply()
    }
}
