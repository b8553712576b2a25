/*
 * Exercises the crash and ANR trackers under Robolectric. Reports go to the log tag
 * BidMachineTracking, which tracked reads back. Work finishes off the test thread, so waitUntil
 * polls. Crash tracking saves a file per uncaught crash, passes the crash on to the earlier
 * handler, and reports and deletes saved files on the next init. ANR tracking stores a process
 * start time and reports only exit records after it.
 */
package io.bidmachine

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import io.bidmachine.protobuf.SdkCrashSignalConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashSignalTrackingTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    private fun tracked(): List<String> = ShadowLog.getLogsForTag("BidMachineTracking").map { it.msg }

    /**
     * Polls every 10 ms and fails the test once 5 seconds have passed.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    @Test
    fun crashesAreSavedChainedAndReportedOnNextStart() {
        // The default handler is global, so it is saved here and restored in finally.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val received = mutableListOf<Throwable>()
        // Records what the tracker passes on to the handler installed before it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> received += e }
        try {
            // A report saved before init is reported and deleted on this start.
            saveCrashToFile(IllegalStateException("earlier"), context)
            CrashTracker.reportAndInit(context, SdkCrashSignalConfig(crashTrackingEnabled = true, anrTrackingEnabled = false))
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            assertTrue(handler is BidMachineExceptionHandler)
            waitUntil { crashFiles(context).isEmpty() }
            assertTrue(tracked().single().startsWith("CrashReport"))

            val boom = RuntimeException("boom")
            // The new handler writes a file for the crash, then hands the same throwable to the
            // earlier handler.
            handler!!.uncaughtException(Thread.currentThread(), boom)
            assertSame(boom, received.single())
            assertEquals(1, crashFiles(context).size)

            // A file that is not valid JSON is kept after the next init; only the parsed report is
            // reported and deleted.
            val unparsable = File(crashDir(context), "unparsable").apply { writeText("not a report") }
            CrashTracker.reportAndInit(context, SdkCrashSignalConfig(crashTrackingEnabled = true, anrTrackingEnabled = false))
            waitUntil { crashFiles(context) == listOf(unparsable) }
            val report = tracked().last()
            // The report carries message=boom and a stack trace naming RuntimeException.
            assertTrue(report, report.startsWith("CrashReport") && "message=boom " in report && "RuntimeException" in report)

            // With crash tracking off, init removes the whole crash folder.
            CrashTracker.reportAndInit(context, SdkCrashSignalConfig(crashTrackingEnabled = false, anrTrackingEnabled = false))
            waitUntil { !crashDir(context).exists() }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }

    @Test
    fun anrsAfterTheStoredProcessStartAreReported() {
        val anrOn = SdkCrashSignalConfig(crashTrackingEnabled = false, anrTrackingEnabled = true)
        // With ANR tracking on, init stores a non-zero process start time.
        AnrTracker.initAndReport(context, anrOn)
        val stored = SdkPreferences.getProcessStartTime(context)
        assertTrue(stored > 0)

        val activityManager = shadowOf(context.getSystemService(ActivityManager::class.java))
        // One ANR is placed 500 ms before the stored start and one 500 ms after; only the later
        // one is expected in the report.
        for (timestamp in listOf(stored - 500, stored + 500)) {
            activityManager.addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder()
                    .setReason(ApplicationExitInfo.REASON_ANR)
                    .setTimestamp(timestamp)
                    .setDescription("anr at $timestamp")
                    .build()
            )
        }
        // The report's startMs is the stored start, its finishMs and message come from the exit
        // record, and extendedMessage is null.
        AnrTracker.initAndReport(context, anrOn)
        waitUntil { tracked().isNotEmpty() }
        // The pause gives any extra report time to appear before the exact list is compared.
        Thread.sleep(100)
        assertEquals(
            listOf("AnrReport startMs=$stored finishMs=${stored + 500} message=anr at ${stored + 500} extendedMessage=null"),
            tracked()
        )

        // Turning ANR tracking off resets the stored start to 0.
        AnrTracker.initAndReport(context, SdkCrashSignalConfig(crashTrackingEnabled = false, anrTrackingEnabled = false))
        assertEquals(0L, SdkPreferences.getProcessStartTime(context))
        // Enabling again adds no report: the count stays at 1, so the earlier ANR is not sent
        // twice.
        AnrTracker.initAndReport(context, anrOn)
        Thread.sleep(100)
        assertEquals(1, tracked().size)
    }
}
