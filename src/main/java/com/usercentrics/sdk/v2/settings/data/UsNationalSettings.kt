/*
 * Serializable holder of the US national privacy settings.
 */
package com.usercentrics.sdk.v2.settings.data

import kotlinx.serialization.Serializable

@Serializable
class UsNationalSettings
