/*
 * Serves as the entry point for CloudX signals: each call creates a new POBCloudXSignalBuilder
 * from the context and config and returns its build() result as a string, holding no state.
 */
package com.pubmatic.sdk.openwrap.core.signal.cloudx

import android.content.Context
import androidx.annotation.Keep
import com.pubmatic.sdk.openwrap.core.signal.POBSignalConfig
import com.pubmatic.sdk.openwrap.core.signal.POBSignalGeneration

/**
 * A class that generates CloudX ad-partner specific signals.
 */
@Keep
class POBCloudXSignalGenerator : POBSignalGeneration {

    override fun generateSignal(context: Context, config: POBSignalConfig): String {
        return POBCloudXSignalBuilder(context, config).build()
    }
}
