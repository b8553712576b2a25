/*
 * Gives the coroutine dispatchers that the SDK runs its work on.
 */
package io.bidmachine.util

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DispatchersProvider private constructor() {

    fun background(): CoroutineDispatcher = Dispatchers.IO

    companion object {
        private val instance = DispatchersProvider()

        @JvmStatic
        fun getInstance(): DispatchersProvider = instance
    }
}
