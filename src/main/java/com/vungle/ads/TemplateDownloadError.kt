/*
 * Error that carries a caller's message, the template-download reason and no cause.
 */
package com.vungle.ads

import com.vungle.ads.internal.protos.Sdk

class TemplateDownloadError(msg : String) : VungleError(Sdk.SDKError.Reason.TEMPLATE_DOWNLOAD_ERROR, msg, null)
