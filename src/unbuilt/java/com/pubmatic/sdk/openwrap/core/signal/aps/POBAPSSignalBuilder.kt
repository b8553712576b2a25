/*
 * Customizes the base signal builder for the APS partner by extending three objects the base class
 * builds. The app object gains name, version and categories; the extension object gains the
 * extendedsignal payload from POBAPSExtendedSignalHelper; and the user object gains an ext from
 * the shared ORTB helper. Each override calls super first and only adds keys to the returned
 * object, so the base fields are kept.
 */
package com.pubmatic.sdk.openwrap.core.signal.aps

import android.content.Context
import com.pubmatic.sdk.common.POBInstanceProvider
import com.pubmatic.sdk.common.log.POBLog
import com.pubmatic.sdk.common.utility.putIfNotNullOrEmpty
import com.pubmatic.sdk.openwrap.core.POBCommonOrtbJsonHelper
import com.pubmatic.sdk.openwrap.core.signal.POBBaseSignalBuilder
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A subclass of [POBBaseSignalBuilder] responsible for building signal data
 * specifically for the APS ad partner.
 */
class POBAPSSignalBuilder(
    context: Context,
    signalConfig: POBSignalConfig
) : POBBaseSignalBuilder(context, signalConfig) {

    /**
     * Adds the app name, version and categories to the app object built by the base class.
     *
     * @return JSONObject from super.getAppInfo() with the APS specific fields added.
     */
    override fun getAppInfo(): JSONObject {
        val appInfo = super.getAppInfo()

        // Check for app info and set all the fields on best effort basis.
        val appInfoData = POBInstanceProvider.getAppInfo(context)
        // One try wraps all three additions, so a failure on one skips those after it but keeps
        // what was already put.
        try {
            appInfo.putIfNotNullOrEmpty("name", appInfoData.appName)
            appInfo.putIfNotNullOrEmpty("ver", appInfoData.appVersion)

            // Add `cat` to the app object in bid request if available.
            val applicationInfo = POBInstanceProvider.getSdkConfig().applicationInfo
            if (applicationInfo != null && applicationInfo.categories != null) {
                // Categories are held as one comma-separated string. For example, "games,puzzle"
                // becomes ["games","puzzle"]; nothing is trimmed, so "a, b" keeps the leading
                // space in " b".
                appInfo.put("cat", JSONArray(applicationInfo.categories!!.split(",")))
            }
        } catch (jsonException: JSONException) {
            POBLog.error(TAG, "Exception occurred in getAppInfo() : " + jsonException.message)
        }

        return appInfo
    }

    /**
     * Adds the APS specific `extendedsignal` object to the extension object built by the base class.
     *
     * @return JSONObject of the extension info.
     */
    override fun getExtensionInfo(): JSONObject {
        val extensionInfo = super.getExtensionInfo()

        try {
            // Rebuilds all four format payloads on every call. The helper catches per-format
            // errors itself, so this catch only sees a failure from the put below.
            val extendedSignal = POBAPSExtendedSignalHelper.buildExtendedSignal(context)
            // Add `extendedsignal` only if any supported format produced a payload
            if (extendedSignal.length() > 0) {
                extensionInfo.put("extendedsignal", extendedSignal)
            }
        } catch (jsonException: JSONException) {
            POBLog.error(TAG, "Exception occurred in getExtensionInfo() : " + jsonException.message)
        }

        return extensionInfo
    }

    /**
     * Builds a JSON object containing user-related information for the bid request.
     * APS specific method. It's part of getUserInfo() in the base class.
     *
     * This implementation adds the `ext` object under `user` when it has any values.
     *
     * @return A `JSONObject` containing the user-related data to be added in the bid request.
     */
    override fun getUserInfo(): JSONObject {
        // Get default user object
        val userObject = super.getUserInfo()

        // Add under `ext` object under `user`
        val extObject = POBCommonOrtbJsonHelper.getUserExtJson(context, signalConfig.adFormat)
        // Only update `ext` object if it has any values
        if (extObject.length() > 0) {
            // An empty ext is left out here, unlike in the CloudX builder. This put is outside any
            // try, so a JSONException from it propagates to the caller.
            userObject.put("ext", extObject)
        }

        return userObject
    }

    companion object {
        private const val TAG = "POBAPSSignalBuilder"
    }
}
