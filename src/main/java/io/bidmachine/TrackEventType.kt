/*
 * The kinds of event that the SDK tracks.
 */
package io.bidmachine

enum class TrackEventType {
    AnrReport,
    CrashReport,
}
