/*
 * Declares a suspendable operation that opens a URL for an ad with launch flags and reports a
 * Boolean.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject

/**
 * Opens [url] for [adObject] with the given launch [flags].
 */
interface OpenUrlWithFlags {
    suspend operator fun invoke(adObject: AdObject, url: String, flags: List<LaunchFlag>): Boolean
}
