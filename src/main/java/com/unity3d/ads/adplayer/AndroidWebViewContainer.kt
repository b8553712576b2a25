/*
 * Converts display-cutout and rounded-corner geometry from pixels to dp and flattens it into named
 * key/value pairs. cutoutRects passes each cutout rect through outwardDpRect, regionRects names
 * every component of those rects by kind and index, and roundedCornerRadii names the four corner
 * radii.
 */
package com.unity3d.ads.adplayer

import android.view.DisplayCutout
import android.view.RoundedCorner
import android.view.WindowInsets
import kotlin.math.ceil
import kotlin.math.floor

private val CORNERS = listOf("top-left", "top-right", "bottom-left", "bottom-right")

private fun cornerRadii(radii: List<Int>): List<Pair<String, Int>> =
    CORNERS.zip(radii) { corner, radius -> "corner-radius-$corner" to radius }

/**
 * Convert a platform cutout bounding-rect quadruple into dp via the device
 * pixel density, rounding outward (down for left/top, up for right/bottom)
 * so the layout viewport clears the raw platform region.
 */
internal fun cutoutRects(
    cutout: DisplayCutout?,
    density: Float
): List<List<Int>> =
    (cutout?.boundingRects.orEmpty()).map { rect ->
        outwardDpRect(rect.left, rect.top, rect.right, rect.bottom, density)
    }

internal fun outwardDpRect(
    left: Int,
    top: Int,
    right: Int,
    bottom: Int,
    density: Float
): List<Int> {
    // Example at density 2.5 with rect (3, 5, 13, 12): x = floor(1.2) = 1, y = floor(2.0) = 2,
    // width = ceil(5.2) - 1 = 5, height = ceil(4.8) - 2 = 3, giving [1, 2, 5, 3].
    fun floorDp(value: Int): Int = floor(value / density).toInt()
    fun ceilDp(value: Int): Int = ceil(value / density).toInt()

    val posLeft = floorDp(left)
    val posTop = floorDp(top)
    val sizeWidth = ceilDp(right) - posLeft
    val sizeHeight = ceilDp(bottom) - posTop

    return listOf(posLeft, posTop, sizeWidth, sizeHeight)
}

internal fun regionRects(
    kind: String,
    rects: List<List<Int>>
): List<Pair<String, Int>> =
    rects.flatMapIndexed { index, rect ->
        listOf("x", "y", "width", "height").zip(rect) { component, value ->
            "$kind-$index-$component" to value
        }
    }

internal fun WindowInsets?.roundedCornerRadii(density: Float): List<Pair<String, Int>> {
    // Android 12+ exposes per-corner rounded-corner geometry via the WindowInsets
    // API; radii are converted to dp, rounding up.
    val radii = intArrayOf(
        RoundedCorner.POSITION_TOP_LEFT,
        RoundedCorner.POSITION_TOP_RIGHT,
        RoundedCorner.POSITION_BOTTOM_LEFT,
        RoundedCorner.POSITION_BOTTOM_RIGHT
    ).map { position ->
        val px = this?.getRoundedCorner(position)?.radius ?: 0
        // Null insets or an absent corner give 0, and otherwise, for example, 10 px at density 3
        // becomes ceil(3.33) = 4.
        ceil(px / density).toInt()
    }
    return cornerRadii(radii)
}
