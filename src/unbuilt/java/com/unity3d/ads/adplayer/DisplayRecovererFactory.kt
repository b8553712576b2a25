/*
 * Creates a DisplayRecoverer for one opportunity, or returns null when none should be made.
 */
package com.unity3d.ads.adplayer

import com.unity3d.ads.core.data.model.AdObject
import kotlinx.coroutines.CoroutineScope

fun interface DisplayRecovererFactory {
    fun create(
        opportunityId: String,
        adObject: AdObject?,
        showOptions: AndroidShowOptions,
        scope: CoroutineScope,
    ): DisplayRecoverer?
}
