/*
 * Crash reports on disk: one JSON file per crash in a folder among the app's files, holding
 * startMs (the process start), finishMs (the crash time), message and extendedMessage (the stack
 * trace).
 */
package io.bidmachine

import android.content.Context
import android.os.Process
import android.os.SystemClock
import org.json.JSONObject
import java.io.File

fun crashDir(context: Context): File = File(context.filesDir, "bidmachine_crashes")

fun crashFiles(context: Context): List<File> = crashDir(context).listFiles()?.toList().orEmpty()

fun saveCrashToFile(throwable: Throwable, context: Context) {
    val finishMs = System.currentTimeMillis()
    val startMs = finishMs - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
    val report = JSONObject()
        .put("startMs", startMs.toString())
        .put("finishMs", finishMs.toString())
        .put("message", throwable.message ?: throwable.javaClass.name)
        .put("extendedMessage", throwable.stackTraceToString())
    val dir = crashDir(context).apply { mkdirs() }
    File.createTempFile("crash", ".json", dir).writeText(report.toString())
}

fun parseCrash(report: String): Map<String, String>? =
    runCatching {
        val json = JSONObject(report)
        json.keys().asSequence().associateWith { json.getString(it) }
    }.getOrNull()
