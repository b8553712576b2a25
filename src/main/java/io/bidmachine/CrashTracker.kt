/*
 * Saves crashes to files and reports them on a later start. reportAndInit reports the pending
 * crash files on a background coroutine, or deletes the crash directory when tracking is off. When
 * tracking is on, it also installs BidMachineExceptionHandler, which chains to the handler that
 * was already set. Each report becomes one tracking event, and its file is deleted only after the
 * report has been parsed.
 */
package io.bidmachine

import android.content.Context
import io.bidmachine.protobuf.SdkCrashSignalConfig
import io.bidmachine.util.DispatchersProvider
import io.bidmachine.util.file.deleteFileSafely
import io.bidmachine.util.file.readFileText
import io.bidmachine.util.parseLongOrNull
import io.bidmachine.utils.ErrorUtils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object CrashTracker {

    private val dispatchers = DispatchersProvider.getInstance()

    private val scope = CoroutineScope(SupervisorJob() + dispatchers.background())

    private val crashTrackerStarted = AtomicBoolean(false)

    @JvmStatic
    fun reportAndInit(context: Context, crashSignalConfig: SdkCrashSignalConfig) {
        val appContext = context.applicationContext
        scope.launch {
            runCatching {
                if (crashSignalConfig.crashTrackingEnabled) {
                    reportPendingCrashes(appContext)
                } else {
                    deleteFileSafely(crashDir(appContext))
                }
            }
        }
        // compareAndSet lets this block run at most once per process, even with concurrent calls,
        // so the handler is never wrapped twice.
        if (crashSignalConfig.crashTrackingEnabled && crashTrackerStarted.compareAndSet(false, true)) {
            runCatching {
                Thread.setDefaultUncaughtExceptionHandler(
                    BidMachineExceptionHandler(
                        applicationContext = appContext,
                        baseUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
                    )
                )
            }
        }
    }

    private fun trackCrash(kv: Map<String, String>) {
        // Missing or unparsable startMs and finishMs become 0, and missing messages get fixed
        // fallback texts.
        BidMachineTrackingObject().trackEvent(
            TrackEventType.CrashReport,
            kv["startMs"]?.let { parseLongOrNull(it) } ?: 0L,
            kv["finishMs"]?.let { parseLongOrNull(it) } ?: 0L,
            null,
            null,
            ErrorUtils.createError(
                kv["message"] ?: "Exception",
                kv["extendedMessage"] ?: "Unknown"
            )
        )
    }

    fun reportPendingCrashes(applicationContext: Context) {
        crashFiles(applicationContext).forEach { file ->
            if (file.isFile) {
                readFileText(file)?.let { report ->
                    parseCrash(report)?.let { kv ->
                        trackCrash(kv)
                        // Files that can't be read or parsed stay on disk and are tried again on
                        // the next call.
                        file.delete()
                    }
                }
            }
        }
    }

}
