/*
 * Each read of value consults the shared cached delegate first and then the provider, so the
 * context's presence at read time decides whether initializer's result is kept.
 */
package com.unity3d.services.core.properties

/**
 * A [Lazy] wrapper that defers caching until [ApplicationContextProvider.getApplicationContext] is
 * non-null.
 *
 * The value is lazily memoized once a non-null application context is available.
 * Until then, the value getter falls back to [initializer] on every call, having no side effects
 * beyond [initializer]'s own.
 *
 * The attribute [ContextGatedLazy.isInitialized] returns true once the value has been cached.
 */
internal class ContextGatedLazy<T>(
    private val contextProvider: ApplicationContextProvider,
    private val initializer: () -> T,
) : Lazy<T> {
    /**
     * Plain lazy is synchronized, so the caching read runs initializer once even under concurrent
     * first access.
     */
    private val cached: Lazy<T> = lazy(initializer)

    override val value: T
        get() =
            when {
                // Checked first so a cached value persists even if the context later turns null.
                cached.isInitialized() -> cached.value
                contextProvider.getApplicationContext() != null -> cached.value
                else -> initializer()
            }

    override fun isInitialized(): Boolean = cached.isInitialized()
}
