/*
 * Refreshes deferred ads when the ad player broadcasts an AD_REFRESH event. startRequestObserver
 * subscribes once to the broadcast flow. For each matching event it launches refreshAd in the ad's
 * own scope for every stored ad that has a DeferredAdPlayer. refreshAd waits for the current ad's
 * delay, then applyRefresh fetches new ad data, caches its assets and asks the player to swap it
 * in. Every outcome is written to the AdObject's adRefreshState and sent as a diagnostic event
 * through report.
 */
package com.unity3d.ads.core.domain

import androidx.annotation.VisibleForTesting
import com.google.protobuf.ByteString
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.DeferredAdPlayer
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdRefreshState
import com.unity3d.ads.core.data.repository.AdRepository
import eg.PublicErrorCode
import eg.s_2
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject

class AdRefresh(
    private val scope: CoroutineScope,
    private val adRepository: AdRepository,
    private val cacheAssets: CacheAssets,
    private val refresh: Refresh,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val broadcastEvents: Flow<String> = AdPlayer.broadcastEventChannel,
) {

    // Opportunity ids of ads whose refresh is currently in progress.
    private val refreshing: MutableSet<ByteString> =
        Collections.newSetFromMap(ConcurrentHashMap())
    /**
     * Stops the broadcast flow from being collected twice. It is reset when the collecting job
     * completes, so the observer can be started again.
     */
    private val isRunning = AtomicBoolean(false)

    /**
     * Listens for AD_REFRESH broadcast events and starts a refresh for every
     * deferred ad that is not already being refreshed.
     */
    fun startRequestObserver() {
        // Only the caller that flips false to true subscribes; any other call returns while
        // collection is active.
        if (!isRunning.compareAndSet(false, true)) return

        broadcastEvents
            .filter { event ->
                runCatching { JSONObject(event).optString("eventType") }.getOrNull() == "AD_REFRESH"
            }
            .onEach {
                adRepository.getAllAds().values
                    .forEach { adObject ->
                        if (adObject.adPlayer is DeferredAdPlayer && refreshing.add(adObject.opportunityId)) {
                            adObject.adScope.launch {
                                refreshAd(adObject)
                            }.invokeOnCompletion {
                                // Runs whether the job completes, fails or is cancelled, so the id
                                // is always released for the next event.
                                refreshing.remove(adObject.opportunityId)
                            }
                        }
                    }
            }
            .launchIn(scope)
            .invokeOnCompletion { isRunning.set(false) }
    }

    @VisibleForTesting
    suspend fun refreshAd(adObject: AdObject) {
        val player = (adObject.adPlayer as? DeferredAdPlayer) ?: return
        val currentAd = player.currentAd

        val refreshDelayMs = currentAd?.m()?.b() ?: 0
        // Nothing is refreshed without a current ad or a non-empty refresh token. A delay of 0 or
        // less also ends the refresh here.
        if (currentAd == null || currentAd.l().isEmpty() || refreshDelayMs <= 0) {
            return
        }

        // Wait the delay given by the current ad's metadata before refreshing.
        delay(refreshDelayMs.milliseconds)

        // The ad may have become committed to show during the delay; in that case it is left
        // untouched.
        if (player.isCommittedToShow) {
            adObject.report(AdRefreshState.REUSE_DURING_RELOAD)
            return
        }

        // Records an in-progress state only if no earlier outcome is stored.
        if (adObject.adRefreshState == null) {
            adObject.adRefreshState = AdRefreshState.REUSE_DURING_RELOAD
        }

        val result = try {
            applyRefresh(adObject, player, currentAd.l())
            Result.success(Unit)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops. Any other error is reported
            // as REUSE_ERROR.
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        result.onFailure {
            adObject.report(AdRefreshState.REUSE_ERROR)
        }
    }

    private suspend fun applyRefresh(adObject: AdObject, player: DeferredAdPlayer, refreshToken: ByteString) {
        val response = refresh.invoke(adObject.opportunityId, refreshToken)
        // The state is null only when the response passes every check and caching succeeds. For
        // example, when response.i() is true with a no-fill code, the result is REUSE_NO_FILL.
        val state = when {
            response.i() -> {
                if (response.f().d() == PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NO_FILL) {
                    AdRefreshState.REUSE_NO_FILL
                } else {
                    AdRefreshState.REUSE_ERROR
                }
            }
            response.b().isEmpty() ||
            !response.h() ||
            response.d().d().isEmpty() -> {
                AdRefreshState.REUSE_NO_FILL
            }
            !cacheAssets.invoke(adObject, response.d().d()) -> AdRefreshState.REUSE_ERROR
            else -> null
        }
        // Without an earlier outcome, try to swap the new ad data into the player.
        adObject.report(
            state ?: if (player.tryRefresh { stored ->
                    val builder = s_2.b.a(stored.toBuilder())
                    builder.b(response.b())
                    builder.c(response.c())
                    builder.i(response.g())
                    builder.e(response.d())
                    builder.a()
                }
            ) {
                AdRefreshState.REUSE_RELOADED
            } else {
                AdRefreshState.REUSE_DURING_RELOAD
            }
        )
    }

    private fun AdObject.report(refreshResult: AdRefreshState) {
        // The state is set before the event is sent, so the diagnostic sees the new outcome on the
        // ad object.
        adRefreshState = refreshResult
        sendDiagnosticEvent.invoke(
            name = "native_ad_refresh_outcome",
            data = mapOf("reason" to refreshResult.name),
            adObject = this,
        )
    }
}
