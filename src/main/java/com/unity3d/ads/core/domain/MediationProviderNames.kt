/*
 * Maps a mediation name to a short provider label. Unrecognised names fall back to the lowercased
 * input, and the root locale keeps that output independent of the device language.
 */
@file:JvmName("MediationProviderParserKt")

package com.unity3d.ads.core.domain

import proto.MediationProvider
import java.util.Locale

/**
 * Returns the provider name like `"max"`, `"levelplay"` or `"admob"` for the given mediation
 * [name]. Names of other providers are returned in lower case.
 */
fun MediationProviderParser.providerName(name: String): String =
    when (this(name)) {
        MediationProvider.MEDIATION_PROVIDER_LEVELPLAY -> "levelplay"
        MediationProvider.MEDIATION_PROVIDER_MAX -> "max"
        MediationProvider.MEDIATION_PROVIDER_ADMOB -> "admob"
        else -> name.lowercase(Locale.ROOT)
    }
