/*
 * Builds the `extendedsignal` JSON for APS bid requests. buildExtendedSignal walks the fixed list
 * of four formats, asks buildFormatSignal for each one, and nests every non-empty result under
 * that format's value key. buildFormatSignal starts with impdepth and lastadomain, then adds
 * per-format pieces: banner attributes for BANNER; video params plus banner and video attributes
 * for MREC and INTERSTITIAL; and video params plus video attributes only for REWARDEDAD. All
 * helpers write into the one per-format JSONObject passed down to them, and most catch their own
 * JSONException so that one failed field does not drop the rest.
 */
package com.pubmatic.sdk.openwrap.core.signal.aps

import android.content.Context
import com.pubmatic.sdk.common.POBAdFormat
import com.pubmatic.sdk.common.isMrec
import com.pubmatic.sdk.common.POBInstanceProvider
import com.pubmatic.sdk.common.log.POBLog
import com.pubmatic.sdk.openwrap.core.POBAdAttributeData
import com.pubmatic.sdk.openwrap.core.POBAdAttributesResolver
import com.pubmatic.sdk.openwrap.core.POBBanner
import com.pubmatic.sdk.openwrap.core.POBCommonOrtbJsonHelper
import com.pubmatic.sdk.openwrap.core.POBRequest
import com.pubmatic.sdk.openwrap.core.POBVideo
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Helper class responsible for building the `extendedsignal` object in the bid request.
 *
 * This class structures auction-related parameters dynamically for different ad formats.
 */
object POBAPSExtendedSignalHelper {
    private const val TAG = "POBAPSExtendedSignalHelper"

    /** All formats for which an `extendedsignal` payload is generated. */
    private val supportedFormats = arrayOf(
        POBAdFormat.BANNER,
        POBAdFormat.MREC,
        POBAdFormat.INTERSTITIAL,
        POBAdFormat.REWARDEDAD
    )

    /** Builds the per-format signal object containing all individual signal parameters. */
    private fun buildFormatSignal(context: Context, adFormat: POBAdFormat): JSONObject {
        // A fresh object is made on each call and filled in place by every helper below. It is
        // returned as it is, even when nothing was added to it.
        val formatSignal = JSONObject()

        // Each of the two common fields has its own try, so a failure while adding impdepth still
        // lets lastadomain be attempted.
        try {
            // Add `impdepth` to the format signal object.
            POBCommonOrtbJsonHelper.addImpDepth(context, adFormat, formatSignal)
        } catch (jsonException: JSONException) {
            POBLog.error(
                TAG,
                "Exception occurred while adding ImpDepth : %s",
                jsonException.message
            )
        }

        try {
            // Add `lastadomain` to the format signal object.
            POBCommonOrtbJsonHelper.addLastAdomain(adFormat, formatSignal)
        } catch (jsonException: JSONException) {
            POBLog.error(
                TAG,
                "Exception occurred while adding LastAdomain : %s",
                jsonException.message
            )
        }

        // Read once and passed to both attribute helpers, so the banner and video attributes of
        // one format see the same flag value.
        val isAppStatusEnabled = POBInstanceProvider.getCacheManager(context).appInstallStatus

        // Formats outside the four cases get only the common fields. buildExtendedSignal never
        // passes one, because it iterates supportedFormats.
        when (adFormat) {
            POBAdFormat.BANNER -> {
                // Add banner ad attributes.
                addBannerAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
            }

            // MREC is the only case that passes no adPosition, so it gets no companionapi,
            // although it carries both attribute lists.
            POBAdFormat.MREC -> {
                // Add `videoplacement`, `videoplcmt` and `ctaoverlay`.
                addVideoParams(
                    formatSignal,
                    POBVideo.Placement.IN_BANNER,
                    POBVideo.Plcmt.STANDALONE,
                    true,
                    null
                )
                // Add banner and video ad attributes.
                addBannerAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
                addVideoAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
            }

            // Passing FULL_SCREEN here is what makes addVideoParams add companionapi.
            POBAdFormat.INTERSTITIAL -> {
                // Add `videoplacement`, `videoplcmt`, `ctaoverlay` and `companionapi`.
                addVideoParams(
                    formatSignal,
                    POBVideo.Placement.INTERSTITIAL,
                    POBVideo.Plcmt.INTERSTITIAL,
                    true,
                    POBRequest.AdPosition.FULL_SCREEN
                )
                // Add banner and video ad attributes.
                addBannerAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
                addVideoAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
            }

            // The video params match INTERSTITIAL, but no banner attributes are resolved, so
            // banneradattributes never appears for this format.
            POBAdFormat.REWARDEDAD -> {
                // Add `videoplacement`, `videoplcmt`, `ctaoverlay` and `companionapi`.
                addVideoParams(
                    formatSignal,
                    POBVideo.Placement.INTERSTITIAL,
                    POBVideo.Plcmt.INTERSTITIAL,
                    true,
                    POBRequest.AdPosition.FULL_SCREEN
                )
                // Add video ad attributes.
                addVideoAdAttributes(formatSignal, adFormat, isAppStatusEnabled)
            }

            else -> {
                // Unsupported fall through.
            }
        }
        return formatSignal
    }

    /**
     * Builds the `extendedsignal` JSON object containing all supported ad formats.
     *
     * @param context Application context used to collect application state information.
     *
     * @return A JSONObject containing format-specific objects.
     **/
    fun buildExtendedSignal(context: Context): JSONObject {
        // This will hold all extended ad signals.
        val extendedSignal = JSONObject()

        // Keys are inserted in supportedFormats order. The try sits inside the loop, so a format
        // whose build throws is logged and skipped while later formats still run.
        for (adFormat in supportedFormats) {
            try {
                // Get signal payload for the specific ad format.
                val formatSignal = buildFormatSignal(context, adFormat)

                // An empty object is left out rather than written as {}, for example a BANNER
                // whose impdepth, lastadomain and attributes all added nothing. Formats that ran
                // addVideoParams always reach this point non-empty, because videoplacement is put
                // unconditionally.
                if (formatSignal.length() > 0) {
                    // Nest the format-specific object under its ad format key.
                    extendedSignal.put(adFormat.value, formatSignal)
                }
            } catch (jsonException: JSONException) {
                POBLog.error(
                    TAG,
                    "Failed to build extended signal for %s: %s",
                    adFormat,
                    jsonException.message
                )
            }
        }
        // May be empty when every format was skipped; POBAPSSignalBuilder checks its length before
        // nesting it.
        return extendedSignal
    }

    /**
     * Adds the `banneradattributes` to the given format signal object.
     *
     * @param imp The format signal object in the `extendedsignal` section of the bid request.
     * @param adFormat POBAdFormat instance
     * @param isMraidAppStatusEnabled True if the app status flag is enabled, false otherwise.
     */
    private fun addBannerAdAttributes(imp: JSONObject, adFormat: POBAdFormat, isMraidAppStatusEnabled: Boolean) {
        try {

            // Passes false as the third argument, where addVideoAdAttributes passes true, and
            // forwards the app status flag without masking it.
            val adAttributesData = POBAdAttributeData(
                adFormat,
                isMraidAppStatusEnabled,
                false
            )

            // An empty resolved list is treated as nothing to send, so the key is never written
            // with an empty array.
            val adAttributes = POBAdAttributesResolver.resolve(adAttributesData)

            // If the resolved banner attributes list is empty, skip adding the key entirely.
            if (adAttributes.values.size == 0) {
                return
            }

            val values = JSONArray(adAttributes.values)
            imp.put("banneradattributes", values)
        } catch (jsonException: JSONException) {
            // Uses the same message text as the video helper, so the log line alone does not show
            // which list failed.
            POBLog.warn(TAG, "Failed to add banner/video ad attributes : %s", jsonException.message)
        }
    }

    /**
     * Adds the `videoadattributes` to the given format signal object.
     *
     * @param imp The format signal object in the `extendedsignal` section of the bid request.
     * @param adFormat POBAdFormat instance
     * @param isMraidAppStatusEnabled `true` if MRAID app status feature is enabled; `false` otherwise.
     */
    private fun addVideoAdAttributes(imp: JSONObject, adFormat: POBAdFormat, isMraidAppStatusEnabled: Boolean) {
        try {
            // The app status flag applies to video attributes only for non-MREC formats.
            val isNotMrecAppStatus = isMraidAppStatusEnabled && !adFormat.isMrec()

            // Worked case with the app status flag on: MREC resolves video attributes with false,
            // while INTERSTITIAL and REWARDEDAD get true. The banner attributes for MREC still
            // receive true.
            val adAttributesData = POBAdAttributeData(
                adFormat,
                isNotMrecAppStatus,
                true
            )

            val adAttributes = POBAdAttributesResolver.resolve(adAttributesData)
            // If the resolved video attributes list is empty, skip adding the key entirely.
            if (adAttributes.values.size == 0) {
                return
            }

            // Insert in the imp object
            val values = JSONArray(adAttributes.values)
            imp.put("videoadattributes", values)
        } catch (jsonException: JSONException) {
            POBLog.warn(TAG, "Failed to add banner/video ad attributes : %s", jsonException.message)
        }
    }

    /**
     * Adds the `videoplacement`, `videoplcmt`, `ctaoverlay` and, for full screen ads, `companionapi`
     * to the given format signal object.
     *
     * @param imp The format signal object in the `extendedsignal` section of the bid request.
     * @param videoPlacement Represents the Placement type for video ad `POBVideo.Placement`
     * @param videoPlcmt Represents plcmt object of the video ad `POBVideo.Plcmt`
     * @param ctaOverlay Flag to determine if the CTA overlay is supported for video ad creative.
     * @param adPosition Current ad's position on screen POBRequest.AdPosition.
     */
    private fun addVideoParams(
        imp: JSONObject,
        videoPlacement: POBVideo.Placement,
        videoPlcmt: POBVideo.Plcmt,
        ctaOverlay: Boolean,
        adPosition: POBRequest.AdPosition?
    ) {
        // These puts sit outside any try. A JSONException here leaves buildFormatSignal and is
        // handled per format in buildExtendedSignal, which drops only that format.
        imp.put("videoplacement", videoPlacement.value)
        imp.put("videoplcmt", videoPlcmt.value)
        // All three callers pass true, so ctaoverlay is always 1 in these flows. Passing false
        // would omit the key rather than write 0.
        if (ctaOverlay) {
            imp.put("ctaoverlay", 1)
        }

        // Only INTERSTITIAL and REWARDEDAD pass FULL_SCREEN. MREC passes null, and putting the
        // constant first lets the comparison handle that null without a separate check.
        if (POBRequest.AdPosition.FULL_SCREEN == adPosition) {
            try {
                // The companion API list comes from POBBanner.getSupportedAPIs(true) and has its
                // own try, so a failure is logged and the fields already put are kept.
                imp.put("companionapi", JSONArray(POBBanner.getSupportedAPIs(true)))
            } catch (jsonException: JSONException) {
                POBLog.error(
                    TAG,
                    "Exception occurred while adding companionapi : %s",
                    jsonException.message
                )
            }
        }
    }
}
