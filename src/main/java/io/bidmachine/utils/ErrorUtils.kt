/*
 * Builds the error value that a tracked event carries.
 */
package io.bidmachine.utils

data class TrackingError(val message: String, val extendedMessage: String?)

object ErrorUtils {
    fun createError(message: String, extendedMessage: String?): TrackingError =
        TrackingError(message, extendedMessage)
}
