/*
 * Detects whether the app's task is removed while an ad is showing, using one process-wide flag
 * held in the companion object. Starting the service runs onStartCommand, which clears the flag,
 * and a later onTaskRemoved sets it and stops the service. Callers read the result with
 * consumeTaskRemoved, which returns and clears the flag in one atomic step, so each removal is
 * reported only once.
 */
package com.unity3d.ads.adplayer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Lightweight no-op service whose only job is to be notified through
 * [onTaskRemoved] when the task is swiped away while an ad is showing.
 */
class AdTaskRemovalDetectionService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        arm()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        markTaskRemoved()
        stopSelf()
    }

    companion object {
        private val taskRemovedDuringShow = AtomicBoolean(false)

        fun arm() {
            taskRemovedDuringShow.set(false)
        }

        fun consumeTaskRemoved(): Boolean = taskRemovedDuringShow.getAndSet(false)

        fun start(context: Context) {
            // Any exception thrown by startService is caught and dropped.
            runCatching { context.startService(Intent(context, AdTaskRemovalDetectionService::class.java)) }
        }

        fun stop(context: Context) {
            runCatching { context.stopService(Intent(context, AdTaskRemovalDetectionService::class.java)) }
        }

        fun markTaskRemoved() {
            taskRemovedDuringShow.set(true)
        }
    }
}
