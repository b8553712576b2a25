/*
 * Rebuilds an ad's web-view player when its old player's scope has ended because the render
 * process is gone. Calls go through a mutex so only one rebuild runs at a time. A rebuild creates
 * a fresh scope, container, bridge and player, loads the ad viewer URL, and waits, under a
 * configured timeout, for the first load event. On success the new player and scope stay on the
 * AdObject and allowed-PII updates are forwarded to it. On any failure the partial objects are
 * torn down, a failure diagnostic is sent, and the original player and scope are put back.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.EmbeddableAdPlayer
import com.unity3d.ads.adplayer.WebViewContainer
import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.CoroutineOpportunity
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.extensions.elapsedMillis

import kotlin.time.TimeMark
import kotlin.time.TimeSource

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class AndroidRecoverAdPlayer(
    private val getWebViewContainerUseCase: GetWebViewContainerUseCase,
    private val getWebViewBridge: GetWebViewBridgeUseCase,
    private val getAdPlayer: GetAdPlayer,
    private val getHandleInvocationsFromAdViewer: HandleInvocationsFromAdViewer,
    private val deviceInfoRepository: DeviceInfoRepository,
    private val sessionRepository: SessionRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val createAdPlayerScope: () -> CoroutineScope,
) : RecoverAdPlayer {

    /**
     * Held for the whole of each invoke call, so two calls on any AdObject never rebuild at the
     * same time; the lock is released in the finally block, including on early returns.
     */
    private val mutex = Mutex()

    override suspend operator fun invoke(adObject: AdObject): RecoverAdPlayer.Result {
        mutex.lock()
        try {
            val adPlayer = adObject.adPlayer ?: return RecoverAdPlayer.Result.NotRecoverable
            // A live scope means the current player still works, so there is nothing to rebuild.
            if (adPlayer.scope.isActive) {
                return RecoverAdPlayer.Result.NotNeeded
            }

            // Recovery is attempted only when this configuration flag is true, the render process
            // is gone, and the player is not an EmbeddableAdPlayer; every other case returns
            // NotRecoverable.
            val isRecoveryEnabled = sessionRepository.getNativeConfiguration()
                .w().v()

            val isRenderProcessGone = adPlayer.isRenderProcessGone()

            if (isRecoveryEnabled &&
                isRenderProcessGone &&
                adPlayer !is EmbeddableAdPlayer
            ) {
                return recover(adObject, adPlayer)
            } else {
                return RecoverAdPlayer.Result.NotRecoverable
            }
        } finally {
            mutex.unlock()
        }
    }

    private suspend fun recover(
        adObject: AdObject,
        current: AdPlayer
    ): RecoverAdPlayer.Result {
        val recoveryMark = TimeSource.Monotonic.markNow()
        val adViewerLoadData = adObject.adViewerLoadData
            ?: return failed(adObject, recoveryMark, "no_load_data")

        // Set before the attempt and never cleared, so the AdObject stays marked even if recovery
        // fails.
        adObject.recovered = true
        var recovered = false

        // Kept so restore can reinstate it when the rebuild does not finish.
        val oldScope = adObject.adScope
        val scope = createAdPlayerScope()
        var adPlayer: AdPlayer? = null
        var container: WebViewContainer? = null
        var result: RecoverAdPlayer.Result
        try {
            val recoveryTimeout = sessionRepository.getNativeConfiguration()
                .k().h()
            // The whole rebuild, including waiting for the first load event, must finish within
            // this timeout or a TimeoutCancellationException is thrown.
            val loadEvent = withTimeout(recoveryTimeout) {
                // The AdObject is repointed to the new scope and player during the rebuild; the
                // finally block undoes this unless recovered became true.
                adObject.adScope = scope + CoroutineOpportunity(adObject.opportunityId)

                container = getWebViewContainerUseCase(scope, adObject)
                val webViewBridge = getWebViewBridge(container!!, scope)
                adPlayer = getAdPlayer(
                    webViewBridge, container!!, adObject, adObject.adType
                )

                adObject.adPlayer = adPlayer
                webViewBridge.setExposedFunctions(
                    getHandleInvocationsFromAdViewer(
                        adViewerLoadData.adData,
                        adViewerLoadData.adDataRefreshToken,
                        adViewerLoadData.impressionConfiguration,
                        adObject,
                    )
                )

                container?.loadUrl(adViewerLoadData.webViewUrl)

                // Suspends until the new player reports its first load event, which decides
                // success or failure below.
                adPlayer!!.onLoadEvent.first()
            }
            result = when (loadEvent) {
                is LoadEvent.Error -> {
                    cleanUpAndFail(
                        adObject, recoveryMark, adPlayer, container, scope,
                        "ad_viewer_error", loadEvent.message,
                    )
                }
                else -> {
                    val newPlayer = requireNotNull(adPlayer)
                    // Collected in the new player's scope, so forwarding stops once that scope is
                    // cancelled.
                    deviceInfoRepository.getAllowedPii()
                        .onEach {
                            newPlayer.onAllowedPiiChange(it.toByteArray())
                        }
                        .launchIn(newPlayer.scope)

                    sendDiagnosticEvent(
                        "native_ad_player_recovery_success_time",
                        recoveryMark.elapsedMillis(),
                        adObject = adObject,
                    )
                    recovered = true
                    RecoverAdPlayer.Result.Recovered
                }
            }
        } catch (ex: TimeoutCancellationException) {
            result = cleanUpAndFail(
                adObject, recoveryMark, adPlayer, container, scope,
                "timeout",
            )
        } catch (ex: CancellationException) {
            // The coroutine is already cancelled here, so teardown runs under NonCancellable to
            // let its suspending calls complete before the exception is rethrown.
            withContext(NonCancellable) {
                destroy(adPlayer, container, scope)
            }
            throw ex
        } catch (ex: Throwable) {
            result = cleanUpAndFail(
                adObject, recoveryMark, adPlayer, container, scope,
                "exception", ex.message,
            )
        } finally {
            // Put the original player and scope back unless recovery succeeded
            if (recovered == false) {
                restore(adObject, current, oldScope)
            }
        }

        return result
    }

    /**
     * Teardown runs under NonCancellable so a cancellation cannot interrupt it before the failure
     * is reported.
     */
    private suspend fun cleanUpAndFail(
        adObject: AdObject,
        recoveryMark: TimeMark,
        adPlayer: AdPlayer?,
        container: WebViewContainer?,
        scope: CoroutineScope,
        failureReason: String,
        failureReasonDebug: String? = null
    ): RecoverAdPlayer.Result {
        withContext(NonCancellable) {
            destroy(adPlayer, container, scope)
        }
        return failed(adObject, recoveryMark, failureReason, failureReasonDebug)
    }

    private fun restore(adObject: AdObject, current: AdPlayer, oldScope: CoroutineScope?) {
        adObject.adPlayer = current
        adObject.adScope = oldScope
    }

    private fun failed(
        adObject: AdObject,
        recoveryMark: TimeMark,
        failureReason: String,
        failureReasonDebug: String? = null
    ): RecoverAdPlayer.Result {
        val recoveryTime = recoveryMark.elapsedMillis()
        // For example, reason "exception" with debug text "boom" gives the tags reason=exception
        // and reason_debug=boom; a null debug text leaves out reason_debug.
        val tagMap = mutableMapOf("reason" to failureReason)
        failureReasonDebug?.let {
            tagMap["reason_debug"] = it
        }

        sendDiagnosticEvent(
            "native_ad_player_recovery_failure_time",
            recoveryTime,
            tagMap.toMap(),
            adObject = adObject,
        )
        // The Failed result carries only the short reason, not the debug text.
        return RecoverAdPlayer.Result.Failed(failureReason)
    }

    private suspend fun destroy(
        adPlayer: AdPlayer?,
        container: WebViewContainer?,
        scope: CoroutineScope,
    ) {
        // Each later step in the elvis chain runs only when everything to its left gives null. The
        // container is destroyed only when there is no player, and the scope is cancelled directly
        // only when neither exists.
        adPlayer?.destroy() ?: container?.destroy() ?: scope.cancel()
    }
}
