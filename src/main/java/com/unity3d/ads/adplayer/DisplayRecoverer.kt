/*
 * Supplies the factory that builds a DisplayRecoverer from the repositories, diagnostics sender
 * and application context captured here, plus the per-call opportunity, ad, show options and
 * scope.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import com.unity3d.services.core.properties.ApplicationContextProvider

/**
 * Returns a factory that creates and starts a [DisplayRecoverer] only when the
 * session's feature flag enables it and an application context is available.
 */
fun displayRecovererFactory(
    sessionRepository: SessionRepository,
    focusRepository: FocusRepository,
    sendDiagnosticEvent: SendDiagnosticEvent,
    contextProvider: ApplicationContextProvider,
    orientationRepository: OrientationRepository,
): DisplayRecovererFactory =
    DisplayRecovererFactory { opportunityId, adObject, showOptions, scope ->
        if (!sessionRepository.featureFlags.t()) return@DisplayRecovererFactory null
        // This runs after the flag check, so the context is looked up only when the flag passes,
        // and a missing context yields null rather than a recoverer.
        val applicationContext = contextProvider.applicationContext
            ?: return@DisplayRecovererFactory null
        // The recoverer is started with the caller's scope before it is returned.
        DisplayRecoverer(
            opportunityId,
            adObject,
            sessionRepository,
            focusRepository,
            sendDiagnosticEvent,
            applicationContext,
            orientationRepository,
            showOptions,
        ).also { it.start(scope) }
    }
