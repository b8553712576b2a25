/*
 * Base error of the SDK: an Exception that keeps the reason it was raised for.
 */
package com.vungle.ads

import com.vungle.ads.internal.protos.Sdk

open class VungleError(
    val reason: Sdk.SDKError.Reason,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause)
