package com.jalberia.app.anim

import android.view.animation.Interpolator
import kotlin.math.PI
import kotlin.math.sin

/** Wraps the curve as an Android view-animation Interpolator. */
fun CubicBezier.asInterpolator(): Interpolator = Interpolator { getInterpolation(it) }

/** Segment progress: ((now - t0)/(t1 - t0)) clamped to [0,1]. */
fun segProgress(t0: Float, t1: Float, now: Float): Float =
    ((now - t0) / (t1 - t0)).clamp01()

/**
 * Breathing oscillation: (sin(2 * PI * seconds + phi) + 1) * 0.5, in [0,1], with a 1 second period.
 */
fun breath(seconds: Float, phi: Float = 0f): Float =
    (sin((2.0 * PI * seconds + phi).toFloat()) * 0.5f + 0.5f)

/** Clamps the value to [0,1]. */
fun Float.clamp01(): Float = coerceIn(0f, 1f)

/** Linear interpolation a + (b - a) * t. */
fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t
