/*
 * One intent launch flag: its bit value and the lowest SDK level that knows it.
 */
package com.unity3d.ads.core.domain

data class LaunchFlag(val value: Int, val minSdk: Int)
