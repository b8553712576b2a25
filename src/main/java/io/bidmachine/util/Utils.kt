/*
 * Small helpers: the ActivityManager of a context, and a lenient Long parse.
 */
package io.bidmachine.util

import android.app.ActivityManager
import android.content.Context

fun getActivityManager(context: Context): ActivityManager? =
    context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

fun parseLongOrNull(text: String): Long? = text.trim().toLongOrNull()
