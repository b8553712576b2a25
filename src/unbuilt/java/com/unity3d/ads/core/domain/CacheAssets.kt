/*
 * Caches an ad's assets through CacheFile and reports how long it took as a diagnostic event.
 * Required assets are downloaded concurrently, and all of them must succeed. The failure reason is
 * either the error name of the first failed result or the message of a thrown error. Optional
 * assets are only started after every required asset succeeds. They run in the ad's own scope and
 * are not awaited, so the returned Boolean reflects required assets only.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.CacheResult
import com.unity3d.ads.core.extensions.elapsedMillis
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import proto.Asset

class CacheAssets(
    private val cacheFile: CacheFile,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
) {
    private suspend fun cache(asset: Asset, adObject: AdObject): CacheResult =
        cacheFile(
            sourceUrl = asset.url,
            adObject = adObject,
            null,
            connectTimeout = asset.timeout,
            required = asset.required,
        )

    suspend operator fun invoke(adObject: AdObject, assets: List<Asset>): Boolean {
        val startTime = TimeSource.Monotonic.markNow()

        // Partition keeps list order, so "first failure" follows the order of the assets. An empty
        // required list yields a null status and counts as success.
        val (requiredAssets, optionalAssets) = assets.partition { it.required }

        // Cancellation is passed on, any other error becomes the failure reason.
        val cachingStatus = (try {
            // If any async throws, coroutineScope cancels the sibling downloads and rethrows,
            // which lands in the catch below.
            Result.success(coroutineScope {
                val results = requiredAssets.map { asset ->
                    async {
                        cache(asset, adObject)
                    }
                }.awaitAll()

                results
            })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure<List<CacheResult>>(e)
        }).fold(
            onSuccess = { results ->
                results.filterIsInstance<CacheResult.Failure>().firstOrNull()
                    ?.error?.name
            }, onFailure = {
                it.message ?: it::class.java.simpleName
            },
        )

        // Null means no Failure result and no exception. For example, results of [Success,
        // Failure(e)] give e's error name and take the else branch.
        if (cachingStatus == null) {
            sendDiagnosticEvent(
                "native_asset_cache_success_time",
                elapsedMillis(startTime.elapsedNow()),
                adObject = adObject
            )
            // Optional assets are cached in the background once all required assets are cached.
            optionalAssets.forEach {
                // These jobs belong to adObject.adScope, so they can outlive this call and are
                // cancelled with that scope.
                adObject.adScope.launch {
                    try {
                        cache(it, adObject)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        // Failures of optional assets are ignored.
                    }
                }
            }
        } else {
            sendDiagnosticEvent(
                "native_asset_cache_failure_time",
                elapsedMillis(startTime.elapsedNow()),
                tags = mapOf(
                    "reason_debug" to cachingStatus,
                ),
                adObject = adObject
            )
        }

        // True exactly when the success event was sent.
        return cachingStatus == null
    }
}
