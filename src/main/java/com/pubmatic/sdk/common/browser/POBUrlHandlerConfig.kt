package com.pubmatic.sdk.common.browser

/**
 * URL handling settings: primary URL, fallback URL and in-app browser flag.
 */
internal data class POBUrlHandlerConfig(

    /** Primary URL to open */
    val url: String? = null,

    /** URL to open as a fallback */
    val fallbackUrl: String? = null,

    /** Whether opening ad content in an in-app browser is enabled */
    val isInAppBrowserEnabled: Boolean = false
)
