/*
 * Covers two ad player pieces. One is the task-removal flag of AdTaskRemovalDetectionService,
 * which a read consumes. The other is the conversion of display cutout and rounded-corner geometry
 * from pixels to dp, as named entries.
 */
package com.unity3d.ads.adplayer

import android.graphics.Insets
import android.graphics.Rect
import android.view.DisplayCutout
import android.view.RoundedCorner
import android.view.WindowInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdPlayerTest {
    @Test
    fun taskRemovalIsReportedOnceAndClearedByStart() {
        // After create and a first start command, no removal is pending.
        val controller = Robolectric.buildService(AdTaskRemovalDetectionService::class.java).create().startCommand(0, 1)
        assertFalse(AdTaskRemovalDetectionService.consumeTaskRemoved())

        // One removal reads true once, then false, since consuming clears the flag; the service
        // also stops itself.
        controller.get().onTaskRemoved(null)
        assertTrue(AdTaskRemovalDetectionService.consumeTaskRemoved())
        assertFalse(AdTaskRemovalDetectionService.consumeTaskRemoved())
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)

        // A removal followed by a new start command is cleared by the start, so the later read
        // sees none.
        controller.get().onTaskRemoved(null)
        controller.startCommand(0, 2)
        assertFalse(AdTaskRemovalDetectionService.consumeTaskRemoved())
    }

    @Test
    fun displayGeometryIsConvertedToDpAndNamed() {
        val cutout = DisplayCutout(Insets.NONE, null, Rect(3, 5, 13, 12), null, null)
        // The expected [1, 2, 5, 3] fits flooring the left and top edges and rounding the far
        // edges up. At density 2.5: 3/2.5=1.2→1, 5/2.5=2, 13/2.5=5.2→6 gives width 5, and
        // 12/2.5=4.8→5 gives height 3.
        val rects = cutoutRects(cutout, 2.5f)
        assertEquals(listOf(listOf(1, 2, 5, 3)), rects)
        // Each rect becomes four pairs, named by the region, the rect's index and the field.
        assertEquals(
            listOf("cutout-0-x" to 1, "cutout-0-y" to 2, "cutout-0-width" to 5, "cutout-0-height" to 3),
            regionRects("cutout", rects)
        )

        // Null insets give 0 for all four corners.
        assertEquals(
            listOf(
                "corner-radius-top-left" to 0,
                "corner-radius-top-right" to 0,
                "corner-radius-bottom-left" to 0,
                "corner-radius-bottom-right" to 0,
            ),
            (null as WindowInsets?).roundedCornerRadii(3f)
        )
        val insets = WindowInsets.Builder()
            .setRoundedCorner(RoundedCorner.POSITION_TOP_LEFT, RoundedCorner(RoundedCorner.POSITION_TOP_LEFT, 10, 10, 10))
            .build()
        // A 10 px radius at density 3 gives 4, which 10/3≈3.33 reaches only by rounding up.
        assertEquals("corner-radius-top-left" to 4, insets.roundedCornerRadii(3f).first())
    }
}
