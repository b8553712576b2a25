/*
 * SDK messages: the reasons an SDK error is raised for.
 */
package com.vungle.ads.internal.protos

object Sdk {
    object SDKError {
        enum class Reason {
            TEMPLATE_DOWNLOAD_ERROR,
        }
    }
}
