/*
 * Reports at most one ANR from the app's previous run to tracking, using the platform's
 * process-exit history. initAndReport swaps the stored process start time for the current one and
 * passes the old value to reportHistoricalAnrs. That method searches on a background coroutine and
 * forwards the first matching exit record to trackAnr. The stored start time is the only state
 * carried between runs.
 */
package io.bidmachine

import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import io.bidmachine.protobuf.SdkCrashSignalConfig
import io.bidmachine.util.DispatchersProvider
import io.bidmachine.util.getActivityManager
import io.bidmachine.utils.ErrorUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal object AnrTracker {

    private val dispatchers = DispatchersProvider.getInstance()

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later reports.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatchers.background())

    // Stores the current process start and reports ANRs that happened after the previous one.
    @JvmStatic
    fun initAndReport(context: Context, crashSignalConfig: SdkCrashSignalConfig) {
        val appContext = context.applicationContext
        if (crashSignalConfig.anrTrackingEnabled) {
            val prevProcessStart = SdkPreferences.getProcessStartTime(appContext)
            val currentProcessStart = System.currentTimeMillis()
            // The new start time is saved before reporting, so the next run only looks at exits
            // after this launch.
            SdkPreferences.setProcessStartTime(appContext, currentProcessStart)
            reportHistoricalAnrs(appContext, prevProcessStart)
        } else {
            // Storing 0 makes a later run with tracking enabled skip one report, because
            // reportHistoricalAnrs returns on a value of 0 or less.
            SdkPreferences.setProcessStartTime(appContext, 0L)
        }
    }

    private fun trackAnr(message: String?, startMs: Long, finishMs: Long) {
        BidMachineTrackingObject().trackEvent(
            TrackEventType.AnrReport,
            startMs,
            finishMs,
            null,
            null,
            ErrorUtils.createError(message ?: "ANR", null)
        )
    }

    fun reportHistoricalAnrs(applicationContext: Context, prevProcessStart: Long) {
        // Exit history needs API level R; a zero or negative start time means there is no earlier
        // run to compare against.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || prevProcessStart <= 0) {
            return
        }
        val am = getActivityManager(applicationContext) ?: return

        scope.launch {
            runCatching {
                // The earliest ANR recorded after the previous process start
                am.getHistoricalProcessExitReasons(applicationContext.packageName, 0, 0)
                    .sortedBy { it.timestamp }
                    .firstOrNull {
                        // Example: with a previous start of 1000, records at 900 and 1500 leave
                        // only the one at 1500, and the ANR is reported with 1000 as start and
                        // 1500 as finish.
                        it.reason == ApplicationExitInfo.REASON_ANR &&
                                it.timestamp > prevProcessStart
                    }
                    ?.let { anrInfo ->
                        trackAnr(
                            message = anrInfo.description,
                            startMs = prevProcessStart,
                            finishMs = anrInfo.timestamp
                        )
                    }
            }
        }
    }
}
