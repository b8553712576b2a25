/*
 * Builds CloudX partner signals by extending POBBaseSignalBuilder. Interstitial requests get a
 * banner sized to the interstitial ad size, the app object gains name, version and categories, and
 * the user object always receives an ext assembled by buildUserExt. buildUserExt takes the ad
 * format from signalConfig and fills ext through the shared ORTB helpers for user ids, session
 * duration, last ad domain, impression depth and GDPR consent. Every override calls super first
 * and then adds to or replaces its result.
 */
package com.pubmatic.sdk.openwrap.core.signal.cloudx

import android.content.Context
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.common.POBInstanceProvider
import com.pubmatic.sdk.common.log.POBLog
import com.pubmatic.sdk.common.utility.POBUtils
import com.pubmatic.sdk.common.utility.putIfNotNullOrEmpty
import com.pubmatic.sdk.openwrap.core.POBBanner
import com.pubmatic.sdk.openwrap.core.POBCommonOrtbJsonHelper
import com.pubmatic.sdk.openwrap.core.signal.POBBaseSignalBuilder
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A class responsible for building signal data specifically for the CloudX ad partner.
 * This builder extends [POBBaseSignalBuilder] and customizes signal generation
 * by overriding methods for creating the banner object, retrieving application info
 * and user metadata.
 */
class POBCloudXSignalBuilder(
    context: Context,
    signalConfig: POBSignalConfig
) : POBBaseSignalBuilder(context, signalConfig) {

    /**
     * Private helper method which returns the `ext` object under `user`.
     *
     * @param context This is the context of the application
     * @param placementType Current ad placement type e.g. Banner, Native, etc.
     *
     * @return JSONObject of `ext` object to be added to `user` object
     */
    private fun buildUserExt(context: Context, placementType: POBAdFormat): JSONObject {
        val ext = JSONObject()

        // One try covers all five helpers in order. If one throws, the later ones are skipped, the
        // fields already written stay, and the partial ext is still returned.
        try {
            // Add `userids` under `ext` object under `user`
            POBCommonOrtbJsonHelper.addUserIds(ext)

            // Add `sessionduration` under `ext` object under `user`
            POBCommonOrtbJsonHelper.addSessionDuration(context, ext)

            // Add `lastadomain` under `ext` object under `user`
            POBCommonOrtbJsonHelper.addLastAdomain(placementType, ext)

            // Add `impdepth` under `ext` object under `user`
            POBCommonOrtbJsonHelper.addImpDepth(context, placementType, ext)

            // Add GDPR consent related fields
            POBCommonOrtbJsonHelper.addGdprConsent(context, ext)

            // Logs the finished ext at debug level, which is reached only when every helper
            // succeeded.
            POBLog.debug(TAG, "%s", ext)
        } catch (jsonException: JSONException) {
            POBLog.error(TAG, "Exception occurred in getUserExtJson() : " + jsonException.message)
        }

        return ext
    }

    /**
     * Only INTERSTITIAL replaces the base banner. Every other format falls through to
     * super.createBanner().
     */
    override fun createBanner(): POBBanner {
        // For interstitial format, create a banner with the interstitial ad size, for other formats use the default implementation from the base class.
        return if (signalConfig.adFormat == POBAdFormat.INTERSTITIAL) {
            POBBanner(POBUtils.getInterstitialAdSize(context.applicationContext))
        } else {
            super.createBanner()
        }
    }


    /**
     * CloudX specific method. It's part of getAppInfo() in the base class.
     *
     * @return JSONObject that will be attached to JSONObject.
     */
    override fun getAppInfo(): JSONObject {
        // Get default app object.
        val appInfo = super.getAppInfo()

        // Check for app info and set all the fields on best effort basis.
        val appInfoData = POBInstanceProvider.getAppInfo(context)
        // Follows the same best-effort order as the APS builder: name, then ver, then cat. A
        // failure stops the remaining additions but keeps the earlier ones.
        try {
            appInfo.putIfNotNullOrEmpty("name", appInfoData.appName)
            appInfo.putIfNotNullOrEmpty("ver", appInfoData.appVersion)

            // Add `cat` to the app object in bid request if available.
            val applicationInfo = POBInstanceProvider.getSdkConfig().applicationInfo
            if (applicationInfo != null && applicationInfo.categories != null) {
                // Splits on commas without trimming, so "news,sports" gives ["news","sports"].
                appInfo.put("cat", JSONArray(applicationInfo.categories!!.split(",")))
            }
        } catch (jsonException: JSONException) {
            POBLog.error(TAG, "Exception occurred in getAppInfo() : " + jsonException.message)
        }

        return appInfo
    }

    /**
     * Builds a JSON object containing user-related information for the bid request.
     * CloudX specific method. It's part of getUserInfo() in the base class.
     *
     * This implementation includes:
     * - The `ext` object under `user` with user ids, session duration, last ad domain, impression depth and GDPR consent.
     *
     * @return A `JSONObject` containing the user-related data to be added in the bid request.
     */
    override fun getUserInfo(): JSONObject {
        val userObject = super.getUserInfo()

        // Current placement type
        val placementType = signalConfig.adFormat

        try {
            // Add `ext` in the user json object.
            val extObject = buildUserExt(context, placementType)
            // ext is put even when buildUserExt returned an empty object, unlike in the APS
            // builder, and it would replace any ext that super had already set.
            userObject.put("ext", extObject)
        } catch (jsonException: JSONException) {
            POBLog.error(TAG, "Exception occurred in getOrtbUserJson() : " + jsonException.message)
        }
        return userObject
    }

    companion object {
        private const val TAG = "POBCloudXSignalBuilder"
    }
}
