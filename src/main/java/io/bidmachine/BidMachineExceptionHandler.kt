/*
 * Uncaught-exception handler that first tries to save the crash to a file, then passes it on to
 * the previous handler or exits with status 1.
 */
package io.bidmachine

import android.content.Context
import kotlin.system.exitProcess

internal class BidMachineExceptionHandler(
    private val applicationContext: Context,
    private val baseUncaughtExceptionHandler: Thread.UncaughtExceptionHandler?
) : Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        runCatching { saveCrashToFile(throwable, applicationContext) }

        baseUncaughtExceptionHandler?.uncaughtException(thread, throwable) ?: run {
            exitProcess(1)
        }
    }

}
