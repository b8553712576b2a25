/*
 * Carries a load's start time and an ad object that is published across threads.
 */
package com.unity3d.ads.core.domain

import com.unity3d.ads.core.data.model.AdObject
import ei.m_2

class LoadContext(
    val startTime: m_2?,
) {
    @Volatile
    var adObject: AdObject? = null
}
