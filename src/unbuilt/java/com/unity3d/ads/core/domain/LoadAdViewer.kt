/*
 * Builds an ad viewer for an ad object and waits for it to report whether the load worked. The
 * order is fixed: a web view container is created first, then a bridge and player on top of it;
 * the player is wired to the ad data and to allowed-PII updates; then the URL is loaded and the
 * first load event is awaited. Each stage sends a timing diagnostic event. Any failure after the
 * container exists clears the player from the ad object and destroys what was built before
 * rethrowing.
 */
package com.unity3d.ads.core.domain

import android.util.Base64
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.WebViewContainer
import com.unity3d.ads.adplayer.model.LoadEvent
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdViewerLoadData
import com.unity3d.ads.core.data.repository.DeviceInfoRepository
import com.unity3d.ads.core.extensions.elapsedMillis
import com.unity3d.ads.core.extensions.toBase64
import eg.AdPlayerConfig
import eg.AdViewerData
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_FAILURE_TIME
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_SUCCESS_TIME
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_FAILURE_TIME
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_SUCCESS_TIME
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_STARTED_AD_VIEWER
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_FAILURE_TIME
import eg.DiagnosticEventType.DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_SUCCESS_TIME
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import kotlin.time.DurationUnit.MILLISECONDS
import kotlin.time.TimeSource
import kotlin.time.measureTimedValue

class LoadAdViewer(
    private val getWebViewContainer: GetWebViewContainerUseCase,
    private val getWebViewBridge: GetWebViewBridgeUseCase,
    private val getAdPlayer: GetAdPlayer,
    private val getHandleInvocationsFromAdViewer: HandleInvocationsFromAdViewer,
    private val deviceInfoRepository: DeviceInfoRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
) {

    /**
     * Times how long obtaining the container takes and reports success or failure with that
     * duration in milliseconds, so a failed creation is still measured before its error reaches
     * the caller.
     */
    private suspend fun createContainer(adObject: AdObject): WebViewContainer {
        val (result, duration) = measureTimedValue {
            // Cancellation propagates; any other failure is reported before being rethrown
            try {
                Result.success(getWebViewContainer(adObject.adScope, adObject))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        // The duration is sent as a fractional millisecond count, so 1,500 microseconds becomes
        // 1.5.
        sendDiagnosticEvent(
            if (result.isSuccess) DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_SUCCESS_TIME
            else DIAGNOSTIC_EVENT_TYPE_NATIVE_WEBVIEW_FAILURE_TIME,
            duration.toDouble(MILLISECONDS),
            adObject = adObject,
        )

        // Rethrows the captured failure only after the diagnostic has been sent.
        return result.getOrThrow()
    }

    /**
     * Same measure, report, rethrow pattern as container creation, applied to loading the URL into
     * the container.
     */
    private suspend fun loadUrl(
        adObject: AdObject,
        url: String,
        container: WebViewContainer,
    ) {
        val (result, duration) = measureTimedValue {
            try {
                container.loadUrl(url)
                Result.success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                Result.failure(e)
            }
        }

        sendDiagnosticEvent(
            if (result.isSuccess) DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_SUCCESS_TIME
            else DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_FILE_FAILURE_TIME,
            duration.toDouble(MILLISECONDS),
            adObject = adObject,
        )

        // Throws the stored failure, if any.
        result.getOrThrow()
    }

    /**
     * By default the new player is stored on the ad object as soon as it exists, before loading
     * finishes; the cleanup below depends on that link.
     */
    suspend operator fun invoke(
        adObject: AdObject,
        adViewerData: AdViewerData,
        url: String,
        config: AdPlayerConfig,
        onPlayerCreated: (AdPlayer) -> Unit = { adObject.adPlayer = it },
    ): AdPlayer {
        // Created outside the try block, so a failure here has nothing to clean up and propagates
        // directly.
        val container = createContainer(adObject)
        // Stays null until the player is built, which tells the cleanup whether to destroy the
        // player or only the container.
        var adPlayer: AdPlayer? = null

        try {
            val startCreateAdPlayer = TimeSource.Monotonic.markNow()

            sendDiagnosticEvent(DIAGNOSTIC_EVENT_TYPE_NATIVE_LOAD_STARTED_AD_VIEWER, adObject = adObject)

            val bridge = getWebViewBridge(container, adObject.adScope)

            adPlayer = getAdPlayer(bridge, container, adObject, config)
            onPlayerCreated(adPlayer)

            with(adViewerData) {
                // The built load data is stored on the ad object and then passed to the invocation
                // handler, so both see the same encoded values.
                AdViewerLoadData(
                    requestUrl = url,
                    adData = adData.toBase64(),
                    impressionConfiguration = Base64.encodeToString(impressionConfiguration.toByteArray(), Base64.NO_WRAP),
                    adDataRefreshToken = adDataRefreshToken.toBase64(),
                ).also { adObject.adViewerLoadData = it }
            }.let { adViewerLoadData ->
                bridge.setExposedFunctions(
                    getHandleInvocationsFromAdViewer(
                        adViewerLoadData.adData, adViewerLoadData.adDataRefreshToken, adViewerLoadData.impressionConfiguration, adObject
                    )
                )

                // Collection runs in the player's scope, so it lasts only as long as that scope.
                // It starts before the URL loads, so PII changes made during loading still reach
                // the player.
                deviceInfoRepository.getAllowedPii().onEach { pii ->
                    adPlayer.onAllowedPiiChange(pii.toByteArray())
                }.launchIn(adPlayer.scope)

                loadUrl(adObject, adViewerLoadData.requestUrl, container)
            }

            // Suspends until the player emits its first load event; later events are ignored here.
            val event = adPlayer.onLoadEvent.first()
            val duration = elapsedMillis(startCreateAdPlayer)

            // Only an error event counts as failure; any other event type counts as success.
            when (event) {
                is LoadEvent.Error -> {
                    sendDiagnosticEvent(
                        DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_FAILURE_TIME,
                        duration,
                        adObject = adObject,
                    )

                    // Thrown inside the try, so the cleanup below also runs for a load error
                    // reported by the ad viewer.
                    throw AdViewerLoadException(event.message)
                }
                else -> {
                    sendDiagnosticEvent(
                        DIAGNOSTIC_EVENT_TYPE_NATIVE_CREATE_AD_OBJECT_SUCCESS_TIME,
                        duration,
                        adObject = adObject,
                    )
                }
            }

            return adPlayer
        } catch (e: Throwable) {
            // Clears the field only if it still holds this call's player, so a different player
            // stored there is left alone.
            if (adObject.adPlayer === adPlayer) {
                adObject.adPlayer = null
            }

            // Cleanup must run even when the caller has been cancelled
            withContext(NonCancellable) {
                // If a player exists it is destroyed; otherwise only the container is destroyed.
                adPlayer?.destroy() ?: container.destroy()
            }

            throw e
        }
    }
}
