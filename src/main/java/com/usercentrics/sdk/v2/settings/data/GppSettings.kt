/*
 * Holds GPP configuration as a serializable value; every property has a default, so fields missing
 * from serialized input fall back to disabled, empty or null.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

/**
 * GPP settings.
 */
@Serializable
data class GppSettings(
    val enabled: Boolean = false,
    val applicableSections: List<Int> = emptyList(),
    val uspV1: UspV1Settings? = null,
    val usNational: UsNationalSettings? = null,
    val usStateSettings: Map<String, UsStateSettings> = emptyMap(),
    val mspaCoveredTransaction: Int? = null,
    val mspaServiceProviderMode: Int? = null,
    val mspaOptOutOptionMode: Int? = null,
    val gpcEnabled: Boolean = false,
) {
    companion object {
        /**
         * Built purely from constructor defaults, so it is disabled, has no sections or state
         * settings, and has GPC off.
         */
        val default = GppSettings()
    }
}
