/*
 * Wraps a loaded rewarded-offers ad object and gives it a public load and show. The companion load
 * checks for an application context, builds a load request with a fresh object id on the
 * "load_scope" coroutine scope, and answers through one callback with either an instance or an
 * error. Show checks the same context, then on the "show_scope" scope stores the configuration and
 * a weak activity reference on the shared ad object before asking the SDK to play it. It
 * translates the SDK's show callbacks into the public listener. An init-time watcher reports
 * expiry once.
 */
package com.unity3d.ads

import android.app.Activity
import android.content.Context
import com.unity3d.ads.core.data.datasource.CurrentActivityDataSource
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdObjectState
import com.unity3d.ads.core.data.model.ShowConfigurationInternal
import com.unity3d.ads.core.data.model.LoadAdType
import com.unity3d.ads.core.data.model.LoadConfigurationInternal
import com.unity3d.ads.core.data.model.Listeners
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.InternalLoadListener
import com.unity3d.ads.core.domain.SafeCallbackInvoke
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.ads.core.extensions.toUUID
import com.unity3d.services.UnityAdsSDK
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.di.ServiceKey
import com.unity3d.services.core.di.ServiceProvider
import com.unity3d.services.core.misc.Utilities
import com.unity3d.services.core.properties.ClientProperties
import eg.PublicErrorCode
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.launch

/**
 * In the shown code, instances are only created in load's success callback, each wrapping the ad
 * object the SDK handed back.
 */
@UnityAdsExperimental
public class RewardedOffersAd internal constructor(private val adObject: AdObject, private val safeCallbackInvoke: SafeCallbackInvoke) {

    /**
     * Read when expiry happens, not when the watcher starts, so a listener assigned after
     * construction is still called; if it is null at that moment the event is dropped.
     */
    public var onAdExpired: AdExpiredListener<RewardedOffersAd>? = null
    /**
     * If adObject.adPlayer or its scope is null, no watcher starts and onAdExpired can never fire.
     * take(1) ends the collection after the first EXPIRED value, so a later repeat of that state
     * is ignored.
     */
    init {
        // Notify the expiry listener once, when the ad object reaches the EXPIRED state
        adObject.adPlayer?.scope?.launch {
            adObject.state
                .filter { it == AdObjectState.EXPIRED }
                .take(1)
                .collect {
                    safeCallbackInvoke.invoke {
                        onAdExpired?.onAdExpired(this@RewardedOffersAd)
                    }
                }
        }
    }

    /**
     * Returns at once; all work runs later on the show scope. A null configuration means no custom
     * reward string and empty extras.
     */
    public fun show(context: Context?, configuration: ShowConfiguration? = null, listener: RewardedOffersShowListener? = null) {
        // Without an application context the failure is reported on the caller's thread and
        // nothing is launched.
        if (ClientProperties.getApplicationContext() == null) {
            Utilities.wrapCustomerListener { listener?.onFailed(this@RewardedOffersAd, UnityAdsError(PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL.number, getShowErrorMsg(PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL))) }
            return
        }

        val scope = ServiceProvider.getRegistry().resolveService<CoroutineScope>(ServiceKey("show_scope", CoroutineScope::class))

        scope.launch {
            val showConfig = ShowConfigurationInternal(
                configuration?.customRewardString,
                configuration?.extras ?: emptyMap()
            )

            val options = UnityAdsShowOptions().apply {
                // The id comes from this ad object's opportunityId, tying the show to the loaded
                // ad, whereas load generates a new random id.
                objectId = adObject.opportunityId.toUUID().toString()
                showConfiguration = showConfig
            }

            // Both fields are written before show is called, so the SDK sees them; playerServerId
            // becomes null when no configuration is given.
            adObject.showConfiguration = configuration
            adObject.playerServerId = configuration?.customRewardString

            val currentActivityDataSource = ServiceProvider.getRegistry().resolveService<CurrentActivityDataSource>(ServiceKey(instanceClass = CurrentActivityDataSource::class))
            val sendDiagnosticEvent = ServiceProvider.getRegistry().resolveService<SendDiagnosticEvent>(ServiceKey(instanceClass = SendDiagnosticEvent::class))
            val sessionRepository = ServiceProvider.getRegistry().resolveService<SessionRepository>(ServiceKey(instanceClass = SessionRepository::class))

            val activity = currentActivityDataSource.getCurrentActivity()
            // Extras are committed before the effective activity is resolved, and both use the
            // activity current at this moment.
            commitExtras(context, activity, configuration)
            val effectiveActivity = resolveEffectiveActivity(context, activity, adObject, sendDiagnosticEvent, sessionRepository)
            // Held weakly so the ad object does not keep the activity alive; a null result leaves
            // adObject.activity null.
            adObject.activity = effectiveActivity?.let { WeakReference<Activity>(it) }

            UnityAdsSDK().show(adObject.placementId, options, object : Listeners {
                override fun onRewarded(placementId: String) {
                }

                override fun onStart(placementId: String) {
                    listener?.onStarted(this@RewardedOffersAd)
                }

                override fun onComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                    // The when covers both completion states, so every completion maps to a public
                    // finish state.
                    val finishState = when (state) {
                        UnityAds.UnityAdsShowCompletionState.SKIPPED -> ShowFinishState.SKIPPED
                        UnityAds.UnityAdsShowCompletionState.COMPLETED -> ShowFinishState.COMPLETED
                    }
                    listener?.onCompleted(this@RewardedOffersAd, finishState)
                }

                override fun onClick(placementId: String) {
                    listener?.onClicked(this@RewardedOffersAd)
                }

                override fun onLeftApplication(placementId: String) {
                }

                override fun onError(placementId: String, error: UnityAds.UnityAdsShowError, message: String) {
                    // TIMEOUT, EXPIRED and ALREADY_SHOWING keep their own public codes; every
                    // other show error becomes the internal code. The message passed to the
                    // listener comes from getShowErrorMsg, not from the SDK's message argument.
                    val errorCode = when (error) {
                        UnityAds.UnityAdsShowError.TIMEOUT -> PublicErrorCode.PUBLIC_ERROR_CODE_TIMEOUT
                        UnityAds.UnityAdsShowError.EXPIRED -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_EXPIRED
                        UnityAds.UnityAdsShowError.ALREADY_SHOWING -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_ALREADY_SHOWN
                        else -> PublicErrorCode.PUBLIC_ERROR_CODE_SHOW_INTERNAL
                    }
                    listener?.onFailed(this@RewardedOffersAd, UnityAdsError(errorCode.number, getShowErrorMsg(errorCode)))
                }
            })
        }
    }

    public companion object {

        @JvmStatic
        public fun load(configuration: LoadConfiguration, listener: LoadListener<RewardedOffersAd>) {
            // Not initialized: the error is delivered synchronously and no coroutine is launched.
            if (ClientProperties.getApplicationContext() == null) {
                Utilities.wrapCustomerListener {
                    listener.onAdLoaded(
                        null, UnityAdsError(
                            PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NOT_INITIALIZED.number, "Unity Ads SDK ad load failed: " +
                                    "The Unity Ads SDK is not initialized. Initialize the SDK before loading ads."
                        )
                    )
                }
                return
            }

            val scope = ServiceProvider.getRegistry().resolveService<CoroutineScope>(ServiceKey("load_scope", CoroutineScope::class))
            scope.launch {
                // Only exceptions thrown while building the request or calling load are caught
                // here; failures reported later arrive through onAdLoadFail.
                try {
                    val loadConfig = LoadConfigurationInternal(
                        configuration.placementId,
                        null,
                        null,
                        null,
                        configuration.extras.toMap(),
                        LoadAdType.REWARDED_OFFERS
                    )

                    val options = UnityAdsLoadOptions().apply {
                        // A new random id per call, so two loads for the same placement never
                        // share an object id.
                        objectId = UUID.randomUUID().toString()
                        loadConfiguration = loadConfig
                    }

                    UnityAdsImplementation.getInstance().load(configuration.placementId, options, object : InternalLoadListener {
                        override fun onAdLoaded(adObject: AdObject) {
                            // Resolved only on success, giving the new instance the helper its
                            // expiry callback runs through.
                            val safeCallbackInvoke = ServiceProvider.getRegistry().resolveService<SafeCallbackInvoke>(ServiceKey(instanceClass = SafeCallbackInvoke::class))
                            listener.onAdLoaded(RewardedOffersAd(adObject, safeCallbackInvoke), null)
                        }

                        override fun onAdLoadFail(error: UnityAdsError) {
                            listener.onAdLoaded(null, error)
                        }
                    })
                } catch (exception: Throwable) {
                    Utilities.wrapCustomerListener { listener.onAdLoaded(null, unexpectedLoadError(exception)) }
                }
            }
        }

        /**
         * Uses the INIT_UNKNOWN code even for load failures; an exception with no message yields
         * the text ending in "null".
         */
        private fun unexpectedLoadError(exception: Throwable) = UnityAdsError(
            PublicErrorCode.PUBLIC_ERROR_CODE_INIT_UNKNOWN.number,
            "Unity Ads SDK load failed due to unexpected error: ${exception.message}",
        )
    }
}
