/*
 * Exception type carrying only a message describing an ad viewer load failure.
 */
package com.unity3d.ads.core.domain

class AdViewerLoadException(message: String) : Exception(message)
