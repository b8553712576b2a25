/*
 * Maps a mediation name to its MediationProvider.
 */
package com.unity3d.ads.core.domain

import proto.MediationProvider

fun interface MediationProviderParser {
    operator fun invoke(name: String): MediationProvider
}
