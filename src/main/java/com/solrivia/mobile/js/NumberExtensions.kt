package com.solrivia.mobile.js

import kotlin.math.roundToLong

/** Keeps a known value within 0..1; an unknown one stays null. */
fun Double?.clamp01(): Double? = this?.coerceIn(0.0, 1.0)

/** Rounds a known value to two decimals, e.g. 0.5019 gives 0.5. */
fun Double?.round2(): Double? = this?.let { (it * 100).roundToLong() / 100.0 }

/** Scales a raw 0..max reading to 0..1, e.g. 128 of 255 gives about 0.5. */
fun Int?.from0to255ToUnit(max: Double): Double? = this?.let { it / max }
