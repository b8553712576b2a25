/*
 * Builds the initialization payload and keeps the most recent one, so latest() can return it
 * without rebuilding. latest() is null until a build has completed.
 */
package com.unity3d.ads.core.domain

import proto.InitializationRequestPayload
import java.util.concurrent.atomic.AtomicReference

class CommonSharedInitializationRequestPayload(
    private val getInitializationRequestPayload: GetInitializationRequestPayload,
) : SharedInitializationRequestPayload {
    /**
     * An AtomicReference makes the stored payload visible to readers on other threads.
     */
    private val latestPayload = AtomicReference<InitializationRequestPayload?>(null)

    override suspend fun build(): InitializationRequestPayload =
        getInitializationRequestPayload().also { latestPayload.set(it) }

    override fun latest(): InitializationRequestPayload? = latestPayload.get()
}
