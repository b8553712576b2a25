/*
 * Supplies the factory that builds a DisplayRecoverer from the repositories, diagnostics sender
 * and application context captured here, plus the per-call opportunity, ad, show options and
 * scope.
 */
/*
 * Recovers a full-screen ad display that was destroyed from outside by launching a fresh display
 * activity for the same opportunity. start subscribes to the shared display message stream and
 * stamps the time when this opportunity's display goes hidden. handleExternalDestroy later
 * combines that stamp with the task-removal flag taken from AdTaskRemovalDetectionService to
 * decide whether a recovery may run. A recovery waits for a non-ad activity to gain focus,
 * launches the display there, then waits for it to report ready, sending diagnostics for the
 * attempt and for its success or failure reason. start must run before an incident for the
 * hidden-age check to have any effect.
 */
package com.unity3d.ads.adplayer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.properties.ApplicationContextProvider
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Returns a factory that creates and starts a [DisplayRecoverer] only when the
 * session's feature flag enables it and an application context is available.
 */
fun displayRecovererFactory(
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    contextProvider: ApplicationContextProvider,
    orientationRepository: OrientationRepository,
): DisplayRecovererFactory =
    DisplayRecovererFactory { opportunityId, adObject, showOptions, scope ->
        if (!sessionRepository.featureFlags.t()) return@DisplayRecovererFactory null
        // This runs after the flag check, so the context is looked up only when the flag passes,
        // and a missing context yields null rather than a recoverer.
        val applicationContext = contextProvider.applicationContext
            ?: return@DisplayRecovererFactory null
        // The recoverer is started with the caller's scope before it is returned.
        DisplayRecoverer(
            opportunityId,
            adObject,
            sessionRepository,
            focusRepository,
            sendDiagnosticEvent,
            applicationContext,
            orientationRepository,
            showOptions,
        ).also { it.start(scope) }
    }

/**
 * Tries to re-show an ad whose full-screen display was destroyed externally, by launching a new
 * [FullScreenWebViewDisplay] with [EXTRA_RECOVERY_REATTACH] set.
 */
internal class DisplayRecoverer(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions,
) {
    /**
     * Set for the length of an incident and cleared only after a successful recovery, so after a
     * failure, a thrown error or an error-recovery call, every later handleExternalDestroy returns
     * true without another attempt.
     */
    private val incidentInProgress = AtomicBoolean(false)

    // Elapsed realtime at which the display became hidden; 0 while it is visible.
    private val displayHiddenAtMs = AtomicLong(0L)

    /**
     * Records when this opportunity's display becomes hidden and clears the mark once it is
     * visible again.
     */
    fun start(scope: CoroutineScope) {
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach { change ->
                if (change.isVisible) {
                    displayHiddenAtMs.set(0L)
                } else {
                    // compareAndSet keeps the first hidden time when several hidden messages
                    // arrive in a row, so the age is measured from when the display first went
                    // hidden, not from the latest message.
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    /**
     * Stops only the task-removal detection service; the collector launched by start ends with the
     * scope it was given.
     */
    fun stop() {
        AdTaskRemovalDetectionService.stop(context)
    }

    /**
     * Handles an external destroy of the display. Returns true when the display was recovered or
     * an incident is already being handled; false when the caller should fall back to the
     * completion path.
     */
    suspend fun handleExternalDestroy(isErrorRecovery: Boolean): Boolean {
        if (!incidentInProgress.compareAndSet(false, true)) return true // one attempt per incident
        return try {
            sendDiagnosticEvent(
                "native_show_display_external_destroy",
                diagnosticsAdObject = adObject,
            )
            // Taken on every new incident, including error-recovery calls where
            // attemptDisplayRecovery is skipped.
            val removed = AdTaskRemovalDetectionService.consumeTaskRemoved()
            // Short-circuits: when isErrorRecovery is true no recovery is attempted and false
            // sends the caller to the completion path.
            val recovered = !isErrorRecovery && attemptDisplayRecovery(removed)
            if (recovered) incidentInProgress.set(false)
            recovered
        } catch (e: CancellationException) {
            // Cancellation is never swallowed.
            throw e
        } catch (_: Throwable) {
            false // recovery itself failed — fall back to the completion path
        }
    }

    /**
     * Re-shows the ad in a new [FullScreenWebViewDisplay] on the activity that regains focus.
     * Gives up without launching when the task was removed, the display stayed hidden longer
     * than the allowed background age, no other activity regains focus in time, or the focused
     * activity is not the original host. Returns true only once the new display reports
     * [DisplayMessage.DisplayReady].
     */
    private suspend fun attemptDisplayRecovery(taskRemoved: Boolean): Boolean {
        sendDiagnosticEvent(
            eventName = "native_show_display_recovery_attempt",
            diagnosticsAdObject = adObject,
        )
        if (taskRemoved) {
            // Checked before age and focus, so a removed task fails without waiting on anything.
            fail("task_removed")
            return false
        }

        val hiddenAt = displayHiddenAtMs.get()
        // A zero stamp means the display was never seen hidden, so the age check is skipped; e.g.
        // hidden at 10,000 ms and now 45,000 ms gives 35,000, which exceeds the default 30,000 and
        // fails.
        if (hiddenAt != 0L && SystemClock.elapsedRealtime() - hiddenAt > maxBackgroundAgeMs()) {
            // The display has been hidden for longer than the allowed background age.
            fail("background_age_exceeded")
            return false
        }

        // First focused activity other than the ad display itself; null when none within the timeout.
        val activity = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            // mapNotNull drops unfocused states, cleared activity references and the ad display
            // itself, so first() completes on the first other focused activity.
            focusRepository.focusState.mapNotNull { state ->
                (state as? FocusState.Focused)?.activity?.get()?.takeIf { focused ->
                    focused !is FullScreenWebViewDisplay
                }
            }.first()
        }
        if (activity == null) {
            fail("foreground_timeout")
            return false
        }
        // Only recover into the activity that originally hosted the ad, when it is still known.
        if (adObject?.activity?.get()?.let { host -> host !== activity } == true) {
            // Reached only when the original host is still known and is a different instance; a
            // null or cleared host makes the let yield null, so the check passes and recovery uses
            // whichever activity gained focus.
            fail("host_mismatch")
            return false
        }
        // Null when the launch fails or the new display does not report ready within the timeout.
        val display =
            withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
                coroutineScope {
                    // Signals once the collector is subscribed, so the launch cannot outrun it.
                    val listenerStarted = CompletableDeferred<Unit>()
                    val confirm =
                        async {
                            AndroidFullscreenWebViewAdPlayer.displayMessages
                                .onStart { listenerStarted.complete(Unit) }
                                .first { message ->
                                    message is DisplayMessage.DisplayReady &&
                                        message.opportunityId == opportunityId
                                }
                        }
                    listenerStarted.await()
                    // On a failed launch the waiting collector is cancelled and the block yields
                    // null; cancelling a child this way does not cancel coroutineScope itself.
                    if (launchDisplay(activity).isFailure) {
                        confirm.cancel()
                        null
                    } else {
                        // Suspends until the matching DisplayReady arrives; one
                        // RECOVERY_TIMEOUT_MS covers both the launch and this wait, after which
                        // display becomes null.
                        confirm.await()
                    }
                }
            }
        return if (display != null) {
            sendDiagnosticEvent(
                eventName = "native_show_display_recovery_success",
                diagnosticsAdObject = adObject,
            )
            true
        } else {
            // A failed launch and a missing ready message are both reported under this same
            // reason.
            fail("confirm_timeout")
            false
        }
    }

    /**
     * Reports one recovery failure, carrying the reason in the map argument.
     */
    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            null,
            mapOf("reason" to reason),
            diagnosticsAdObject = adObject,
        )
    }

    private fun launchDisplay(activity: Activity): Result<Unit> {
        // Try the configured launch flags first, then the default flags once.
        val native = sessionRepository.nativeConfiguration
        val configuredFlags = native.F()?.takeIf { flags -> flags != 0 }
        // With F() returning null or 0 only the default pair is tried; a non-zero value is tried
        // first, and a value equal to the default is removed by distinct so no launch repeats.
        val flagSets =
            listOfNotNull(configuredFlags, Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION).distinct()
        // The fold starts from a failure so the first flag set always runs; recoverCatching runs
        // its block only while acc is a failure, so one successful start skips the rest, and if
        // every start throws the last exception is returned.
        return flagSets.fold<Int, Result<Unit>>(Result.failure(IllegalStateException("no flag sets"))) {
                acc,
                flags,
            ->
            acc.recoverCatching {
                safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(activity, getIntent(activity, flags))
            }
        }
    }

    private fun getIntent(
        activity: Context,
        intentFlags: Int,
    ) = Intent(activity, FullScreenWebViewDisplay::class.java).apply {
        putExtra("opportunityId", opportunityId)
        // The showOptions extra is added only when options exist, serialized as a JSON string.
        showOptions.unityAdsShowOptions?.let { options ->
            putExtra("showOptions", JSONObject(options).toString())
        }
        addFlags(intentFlags)
        // Orientation is read from the resumed activity at the moment the intent is built.
        putExtra("orientation", orientationRepository.resumedActivityOrientation.value)
        putExtra(EXTRA_RECOVERY_REATTACH, true)
    }

    /**
     * Uses u() when it is non-null and non-zero, otherwise 30,000 ms; null and 0 both give 30,000.
     */
    private fun maxBackgroundAgeMs(): Long =
        sessionRepository.featureFlags.u()?.takeIf { value -> value != 0 }?.toLong() ?: DEFAULT_MAX_BACKGROUND_AGE_MS

    companion object {
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"
        const val DEFAULT_MAX_BACKGROUND_AGE_MS = 30_000L

        // Timeout for the foreground and confirmation waits.
        private const val RECOVERY_TIMEOUT_MS = 5_000L

        // SafeDK-instrumented startActivity: logs and reports the launch before starting it.
        @JvmStatic
        fun safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(context: Context, intent: Intent?) {
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored silently; launchDisplay always passes a built intent, so
            // its Result fails only when detectAdClick or startActivity throws.
            if (intent == null) return
            BrandSafetyUtils.detectAdClick(intent, "com.unity3d.ads")
            context.startActivity(intent)
        }
    }
}
