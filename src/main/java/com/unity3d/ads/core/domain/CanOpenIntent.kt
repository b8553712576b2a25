/*
 * Tells whether the intent for a URL, package, action and extras can be opened.
 */
package com.unity3d.ads.core.domain

interface CanOpenIntent {
    operator fun invoke(url: String, packageName: String?, action: String?, extras: Map<String, Any>?): Boolean
}
