/*
 * Fetches a publisher's remote JSON configuration over the network and reports the result through
 * a single callback. fetch guards entry with the inProgress flag, checks connectivity, builds a
 * request URL from the publisher id and hands the request to the network handler. The anonymous
 * listener maps each outcome to a config or null, then clears the flag. Callers see one of three
 * results: a parsed config, an empty default config when the server answers 404, or null. Null
 * covers no network, other errors, an empty body and unparsable JSON.
 */
package com.pubmatic.sdk.common.cache

import android.content.Context

import com.pubmatic.sdk.common.POBError
import com.pubmatic.sdk.common.log.POBLog
import com.pubmatic.sdk.common.models.POBPublisherConfig
import com.pubmatic.sdk.common.network.POBHttpRequest
import com.pubmatic.sdk.common.network.POBNetworkHandler
import com.pubmatic.sdk.common.network.POBNetworkMonitor

import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException
import org.json.JSONObject

/**
 * Standalone utility that fetches publisher-specific configuration from the
 * remote config endpoint for the given publisher id.
 *
 * Calls the callback with the loaded [POBPublisherConfig], or `null` on any failure.
 * Only one request is in-flight at a time — subsequent calls while a request is
 * active are silently ignored. The [inProgress] flag is reset after the callback
 * is invoked.
 */
internal object POBPublisherConfigLoader {

    /**
     * Callback delivered once the publisher config fetch completes (success or failure).
     */
    fun interface PublisherConfigLoadCallback {
        /**
         * @param config Loaded [POBPublisherConfig] on success, or `null` on any failure.
         */
        fun onPublisherConfigLoaded(config: POBPublisherConfig?)
    }

    /**
     * Every path clears this flag only after the callback returns, so a fetch started from inside
     * the callback is ignored rather than queued.
     */
    private val inProgress = AtomicBoolean(false)

    /**
     * Triggers the publisher-config HTTP request if no request is already in-flight.
     * Returns immediately; the result is delivered via [POBPublisherConfigLoader.PublisherConfigLoadCallback].
     *
     * @param context          Android context used for the network-availability check.
     * @param networkHandler   [POBNetworkHandler] to execute the JSON request.
     * @param publisherId      Used to build the request URL.
     * @param callback         Invoked with the loaded [POBPublisherConfig], or `null` on any failure.
     */
    @JvmStatic
    fun fetch(
        context: Context,
        networkHandler: POBNetworkHandler,
        publisherId: String,
        callback: PublisherConfigLoadCallback,
    ) {
        // Only the caller that flips the flag from false to true continues; concurrent callers
        // return without any callback.
        if (!inProgress.compareAndSet(false, true)) return

        // Short-circuit if the device has no network connectivity.
        if (!POBNetworkMonitor.isNetworkAvailable(context)) {
            callback.onPublisherConfigLoaded(null)
            // The flag is cleared here because no listener runs on this path to reset it.
            inProgress.set(false)
            return
        }

        // The id goes into the path unchanged, so publisher id 123 yields .../pwt/123/config.json.
        val configUrl = String.format("https://config.adsdk.example/AdServer/js/pwt/%s/config.json", publisherId)

        val request =
            POBHttpRequest().apply {
                setUrl(configUrl)
                setRequestTag("publisher_config")
                setTimeout(5000)
            }

        POBLog.debug(_tag, "Requesting publisher config with url - : %s", configUrl)

        networkHandler.sendJSONRequest(
            request,
            object : POBNetworkHandler.POBNetworkListener<JSONObject> {
                override fun onFailure(error: POBError) {
                    // A 404 means the publisher has no remote config, so it yields a default
                    // POBPublisherConfig instead of null, which lets callers tell this case apart
                    // from a failure.
                    if (error.errorCode == 404) {
                        POBLog.info(
                            _tag,
                            "No remote configurations are detected for publisher %s." +
                                " This is expected for accounts without additional configuration " +
                                "— ads will be served using default settings.",
                            publisherId,
                        )
                        callback.onPublisherConfigLoaded(POBPublisherConfig())
                    } else {
                        POBLog.debug(
                            _tag,
                            "Publisher config request status code: %d for %s",
                            error.errorCode,
                            publisherId,
                        )
                        callback.onPublisherConfigLoaded(null)
                    }
                    inProgress.set(false)
                }

                override fun onSuccess(jsonObject: JSONObject?) {
                    try {
                        POBLog.debug(
                            _tag,
                            "Received publisher config for publisher %s, response - %s",
                            publisherId,
                            jsonObject,
                        )
                        // A null response body produces a null config, and a JSONException thrown
                        // by build is turned into null below.
                        callback.onPublisherConfigLoaded(
                            jsonObject?.let { POBPublisherConfig.build(it) }
                        )
                    } catch (e: JSONException) {
                        POBLog.debug(
                            _tag,
                            "Publisher config parse error: %s",
                            e.message ?: "Invalid publisher config JSON",
                        )
                        callback.onPublisherConfigLoaded(null)
                    } finally {
                        // finally resets the flag even if the callback itself throws, so a failed
                        // delivery does not block later fetches.
                        inProgress.set(false)
                    }
                }
            },
        )
    }

    private val _tag: String = "POBPublisherConfigLoader"
}
