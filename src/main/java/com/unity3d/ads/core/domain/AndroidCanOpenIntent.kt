/*
 * Reports whether an intent, built by IntentCreation from a URL, package, action and extras,
 * resolves to an activity on the device. It answers false when that cannot be determined.
 */
package com.unity3d.ads.core.domain

import android.content.pm.PackageManager
import com.unity3d.ads.core.log.Logger
import com.unity3d.services.core.properties.ApplicationContextProvider

class AndroidCanOpenIntent(
    private val contextProvider: ApplicationContextProvider,
    private val intentCreation: IntentCreation,
    private val logger: Logger
) : CanOpenIntent {

    override fun invoke(url: String, packageName: String?, action: String?, extras: Map<String, Any>?): Boolean {
        val context = contextProvider.applicationContext
        // Without an application context the check cannot run, so it logs and answers false.
        if (context == null) {
            logger.error("AndroidCanOpenIntent: ApplicationContext not initialized")
            return false
        }

        val intent = intentCreation.invoke(
            url = url,
            packageName = packageName,
            action = action,
            extras = extras,
        )

        // MATCH_DEFAULT_ONLY limits the match to activities accepting the default category. Any
        // exception from the package manager counts as false.
        return runCatching {
            context.packageManager.resolveActivity(
                intent,
                PackageManager.MATCH_DEFAULT_ONLY,
            ) != null
        }.getOrDefault(false)
    }
}
