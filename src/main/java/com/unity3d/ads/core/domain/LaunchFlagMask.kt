/*
 * Turns launch flags into an Android intent-flag mask. The list is rejected if the running SDK
 * lacks any flag, and URI permission grant bits are stripped.
 */
@file:JvmName("OpenUrlWithFlagsKt")

package com.unity3d.ads.core.domain

import android.content.Intent

/**
 * URI permission grant bits, which are always cleared from the launch mask.
 */
private val GRANT_FLAGS: Int =
    Intent.FLAG_GRANT_READ_URI_PERMISSION or
        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION

/**
 * Combines the values of these launch flags into an intent-flag mask for the given [sdkInt].
 *
 * Returns `0` when the list is empty, `null` when any flag needs a newer SDK than [sdkInt] or
 * when no bit is left once the [GRANT_FLAGS] bits are cleared, and otherwise the OR-combined
 * mask without the [GRANT_FLAGS] bits.
 */
fun List<LaunchFlag>.maskFor(sdkInt: Int): Int? {
    if (isEmpty()) return 0

    // One flag that is too new rejects the whole list rather than being dropped.
    if (any { it.minSdk > sdkInt }) return null

    // A list holding only FLAG_GRANT_READ_URI_PERMISSION ORs to that bit, which the AND then
    // clears. The result is null, unlike the 0 returned for an empty list.
    val mask = fold(0) { acc, flag -> acc or flag.value }
        .and(GRANT_FLAGS.inv())

    return mask.takeIf { it != 0 }
}
