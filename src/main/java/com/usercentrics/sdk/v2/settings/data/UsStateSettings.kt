/*
 * Serializable holder of one US state's privacy settings.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

@Serializable
class UsStateSettings
