/*
 * Builds a new initialization request payload.
 */
package com.unity3d.ads.core.domain

import proto.InitializationRequestPayload

fun interface GetInitializationRequestPayload {
    suspend operator fun invoke(): InitializationRequestPayload
}
