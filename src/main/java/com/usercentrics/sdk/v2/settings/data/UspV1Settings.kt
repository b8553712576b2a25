/*
 * Serializable holder of three integer fields, each defaulting to zero.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

@Serializable
data class UspV1Settings(
    val notice: Int = 0,
    val optOutSale: Int = 0,
    val lspaCovered: Int = 0
)
