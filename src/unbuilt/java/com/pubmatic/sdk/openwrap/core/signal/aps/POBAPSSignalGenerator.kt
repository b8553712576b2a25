/*
 * Serves as the entry point for APS signals: each call builds a new POBAPSSignalBuilder from the
 * given context and config and returns its build() string, keeping no state between calls.
 */
package com.pubmatic.sdk.openwrap.core.signal.aps

import android.content.Context
import androidx.annotation.Keep
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import com.pubmatic.sdk.openwrap.core.signal.POBSignalGeneration

/**
 * A class that generates APS ad partner specific signals.
 */
@Keep
class POBAPSSignalGenerator : POBSignalGeneration {

    override fun generateSignal(context: Context, config: POBSignalConfig): String {
        return POBAPSSignalBuilder(context, config).build()
    }
}
