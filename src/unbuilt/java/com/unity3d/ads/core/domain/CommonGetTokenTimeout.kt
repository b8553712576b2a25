/*
 * Chooses the token timeout from the native configuration and the mediation provider, and records
 * which rule supplied the value.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.MediationInfo
import com.unity3d.ads.core.data.repository.MediationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import proto.MediationProvider

internal class CommonGetTokenTimeout(
    private val sessionRepository: SessionRepository,
    private val mediationRepository: MediationRepository,
    private val mediationProviderParser: MediationProviderParser
) : GetTokenTimeout {
    override fun invoke(mediationInfo: MediationInfo?): TokenTimeout {
        val nativeConfiguration = sessionRepository.getNativeConfiguration()
        // A caller-supplied mediation name takes precedence. Otherwise the repository's current
        // provider is used.
        val provider = mediationInfo?.let { mediationProviderParser(it.name) }
            ?: mediationRepository.getMediationProvider().invoke()

        val tokenTimeoutConfig = nativeConfiguration.ads.tokenTimeout.config
        val baseTimeout = nativeConfiguration.timeouts.base
        // Branches are checked in order. The override applies only to AdMob when it is enabled and
        // positive. Otherwise a positive base timeout is used. For example, base 0 with the
        // override disabled gives 750 with DEFAULT.
        return when {
            tokenTimeoutConfig.enabled &&
                    tokenTimeoutConfig.overrideTimeout > 0 &&
                    provider == MediationProvider.MEDIATION_PROVIDER_ADMOB ->
                TokenTimeout(
                    value = tokenTimeoutConfig.overrideTimeout,
                    source = TokenTimeoutSource.OVERRIDE
                )

            baseTimeout > 0 -> TokenTimeout(
                value = baseTimeout,
                source = TokenTimeoutSource.BASE
            )

            else -> TokenTimeout(
                value = 750,
                source = TokenTimeoutSource.DEFAULT
            )
        }
    }
}
