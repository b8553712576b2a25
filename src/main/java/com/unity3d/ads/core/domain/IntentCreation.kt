/*
 * Builds the Intent that opens a URL, optionally in a given package, with an action and extras.
 */
package com.unity3d.ads.core.domain

import android.content.Intent

interface IntentCreation {
    operator fun invoke(url: String, packageName: String?, action: String?, extras: Map<String, Any>?): Intent
}
