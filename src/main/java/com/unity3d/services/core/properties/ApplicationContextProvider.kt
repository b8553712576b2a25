/*
 * Adds a factory that builds a ContextGatedLazy bound to this provider.
 */
package com.unity3d.services.core.properties

fun <T> ApplicationContextProvider.lazyOnceContextSet(initializer: () -> T): Lazy<T> =
    ContextGatedLazy(contextProvider = this, initializer = initializer)
