/*
 * Which crash signals the SDK tracks: uncaught crashes and ANRs.
 */
package io.bidmachine.protobuf

data class SdkCrashSignalConfig(
    val crashTrackingEnabled: Boolean,
    val anrTrackingEnabled: Boolean,
)
