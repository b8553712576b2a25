/*
 * The SDK's logger.
 */
package com.unity3d.ads.core.log

interface Logger {
    fun error(message: String)
}
