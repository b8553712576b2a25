/*
 * Finds, once and off the main thread, which installed app can show Custom Tabs, then opens URLs
 * in it. init runs resolveProvider on a background thread, which caches either the package name or
 * an empty string in providerPackage. isSupported and launchUrl read that cache and treat both
 * null and empty as unavailable. Until resolution finishes, isSupported is false and launchUrl
 * returns false, so init must run well before the first launch.
 */
package com.pubmatic.sdk.common.browser

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent

import com.pubmatic.sdk.common.log.POBLog
import com.pubmatic.sdk.common.utility.POBUtils
import com.safedk.android.analytics.brandsafety.BrandSafetyUtils
import com.safedk.android.utils.Logger

object POBChromeCustomTabHelper {

    // null until resolved; empty string when no provider is available
    @Volatile
    private var providerPackage: String? = null

    /**
     * Merges the unresolved state (null) and the no-provider state (empty) into null, so callers
     * test only one case.
     */
    private fun getProviderPackage() = providerPackage?.takeIf { it.isNotEmpty() }

    private fun resolveProvider(context: Context) {
        try {
            val pkg = CustomTabsClient.getPackageName(context.applicationContext, null)
            providerPackage = pkg ?: ""
            if (pkg != null) {
                POBLog.debug(_tag, "Chrome Custom Tabs provider: %s", pkg)
            } else {
                POBLog.debug(_tag, "No Chrome Custom Tabs provider found on device")
            }
        } catch (e: Exception) {
            POBLog.error(_tag, "Failed to resolve Chrome Custom Tabs provider: %s", e)
            // Storing an empty string instead of leaving null marks the lookup as done, so later
            // init calls do not retry it.
            providerPackage = ""
        }
    }

    @JvmStatic
    fun init(context: Context) {
        if (providerPackage != null) return
        POBUtils.runOnBackgroundThread { resolveProvider(context) }
    }

    @JvmStatic
    val isSupported: Boolean
        get() = getProviderPackage() != null

    @JvmStatic
    fun launchUrl(context: Context, url: String): Boolean {
        val pkg = getProviderPackage()
        if (pkg.isNullOrEmpty() || url.isEmpty()) return false

        return try {
            val builder = CustomTabsIntent.Builder()
                .setShowTitle(true)
            val customTabsIntent = builder.build()
            customTabsIntent.intent.setPackage(providerPackage)

            // Starting an activity from a context that is not an Activity, such as the application
            // context, needs a new task.
            if (context !is Activity) {
                customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            safedkLaunchUrl(customTabsIntent, context, Uri.parse(url))
            // True only means that no exception was thrown while building and starting the intent.
            true
        } catch (e: Exception) {
            POBLog.error(_tag, "Error launching Chrome Custom Tab for url %s : %s", url, e.message)
            false
        }
    }

    /** Reports the click to SafeDK brand safety, then launches the custom tab. */
    @JvmStatic
    fun safedkLaunchUrl(intent: CustomTabsIntent, context: Context, uri: Uri?) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/browser/customtabs/CustomTabsIntent;->launchUrl(Landroid/content/Context;Landroid/net/Uri;)V")
        if (uri == null) return
        BrandSafetyUtils.detectAdClick(uri, "com.pubmatic")
        intent.launchUrl(context, uri)
    }

    private val _tag = "POBChromeCustomTabHelper"
}
