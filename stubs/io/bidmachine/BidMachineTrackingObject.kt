/*
 * Stand-in for the ad network's tracking object. The tracking service it hands events to is not
 * rebuilt here: each event is logged with android.util.Log.
 */
package io.bidmachine

import android.util.Log
import io.bidmachine.utils.TrackingError

class BidMachineTrackingObject {
    fun trackEvent(
        type: TrackEventType,
        startMs: Long,
        finishMs: Long,
        params: Any?,
        extras: Any?,
        error: TrackingError,
    ) {
        Log.i(TAG, "$type startMs=$startMs finishMs=$finishMs message=${error.message} extendedMessage=${error.extendedMessage}")
    }

    private companion object {
        const val TAG = "BidMachineTracking"
    }
}
