/*
 * Checks lazyOnceContextSet. While the provider has no context, each read reruns the initializer
 * and nothing is cached. The first read with a context caches that result, and later reads return
 * it even after the context is gone.
 */
package com.unity3d.services.core.properties

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LazyOnceContextSetTest {
    @Test
    fun valueIsCachedOnlyOnceAContextIsThere() {
        var context: Context? = null
        var runs = 0
        val lazy = ApplicationContextProvider { context }.lazyOnceContextSet { ++runs }

        // Without a context, reads return 1 and then 2, so each read reruns the block.
        assertEquals(1, lazy.value)
        assertEquals(2, lazy.value)
        assertFalse(lazy.isInitialized())

        context = RuntimeEnvironment.getApplication()
        assertEquals(3, lazy.value)
        assertTrue(lazy.isInitialized())
        // Clearing the context does not reset the cached 3.
        context = null
        assertEquals(3, lazy.value)
    }
}
