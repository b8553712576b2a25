/*
 * Builds the initialization request payload and gives the most recent one built.
 */
package com.unity3d.ads.core.domain

import proto.InitializationRequestPayload

interface SharedInitializationRequestPayload {
    suspend fun build(): InitializationRequestPayload

    fun latest(): InitializationRequestPayload?
}
