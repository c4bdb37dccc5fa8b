package com.jalberia.app.anim

import kotlin.math.abs

/**
 * Cubic Bezier timing curve.
 * P0=(0,0), P3=(1,1), P1=(x1,y1), P2=(x2,y2) — y may fall outside [0,1] (e.g. the 1.56 overshoot in EASE_OUT_BACK).
 *
 * The input progress is mapped to the curve parameter t by solving x(t) = progress; y is then evaluated at
 * the same parameter, so overshoot is preserved.
 */
class CubicBezier(
    val x1: Float, val y1: Float,
    val x2: Float, val y2: Float,
) {
    /**
     * Bernstein form of x with P0=(0,0) dropped and P3=(1,1) reduced to t^3. For EASE_BOTH, x(0.5)
     * = 0.1575 + 0.2175 + 0.125 = 0.5.
     */
    fun x(t: Float): Float {
        val mt = 1f - t
        return 3f * mt * mt * t * x1 + 3f * mt * t * t * x2 + t * t * t
    }

    fun y(t: Float): Float {
        val mt = 1f - t
        return 3f * mt * mt * t * y1 + 3f * mt * t * t * y2 + t * t * t
    }

    /** dx/dt, for Newton iteration. */
    fun dx(t: Float): Float {
        val mt = 1f - t
        // Derivative of x. It equals 3*x1 at t=0 and 3*(1-x2) at t=1, so EASE_OUT (x1=0) starts
        // with a flat tangent.
        return 3f * mt * mt * x1 + 6f * mt * t * (x2 - x1) + 3f * t * t * (1f - x2)
    }

    /**
     * Given progress in [0,1], solve for parameter t with x(t) = progress.
     */
    fun solveT(progress: Float): Float {
        // Out-of-range input maps to the endpoints, so getInterpolation(-0.2) = y(0) = 0 and
        // getInterpolation(1.3) = y(1) = 1.
        if (progress <= 0f) return 0f
        if (progress >= 1f) return 1f

        // Newton's method seeded with progress itself; the returned value comes from the bisection below.
        var t = progress
        for (iter in 0 until NEWTON_ITERS) {
            val d = dx(t)
            if (abs(d) < 1e-9f) break   // horizontal tangent; do not continue iterating
            val next = t - (x(t) - progress) / d
            // Stop when leaving [0,1] or once converged.
            if (next < 0f || next > 1f || abs(next - t) < EPS) break
            t = next
        }

        // Bisection on [0,1]: x(0)=0 <= progress <= x(1)=1 already holds, so the interval is always valid.
        var lo = 0f
        var hi = 1f
        // The width halves each pass, so it drops below EPS after about 24 passes. The 60 cap only
        // bounds the loop.
        repeat(60) {
            val mid = (lo + hi) * 0.5f
            // Bisection relies on x(t) increasing. This holds while x1 and x2 stay in [0,1], as
            // they do for every preset here.
            if (x(mid) < progress) lo = mid else hi = mid
            if (abs(hi - lo) < EPS) return (lo + hi) * 0.5f
        }
        return (lo + hi) * 0.5f
    }

    /** Maps normalized time in [0,1] to the eased value. */
    fun getInterpolation(input: Float): Float = y(solveT(input))

    companion object {
        private const val NEWTON_ITERS = 14
        private const val EPS = 1e-7f

        // CSS cubic-bezier args [x1,y1,x2,y2].
        val EASE_BOTH = CubicBezier(0.42f, 0.0f, 0.58f, 1.0f)      // [.42,0,.58,1]
        val EASE_OUT_QUINT = CubicBezier(0.23f, 1.0f, 0.32f, 1.0f)  // [.23,1,.32,1]
        val EASE_OUT = CubicBezier(0.0f, 0.0f, 0.58f, 1.0f)        // [0,0,.58,1]
        val EASE_IN = CubicBezier(0.42f, 0.0f, 1.0f, 1.0f)         // [.42,0,1,1]
        val EASE_OUT_BACK = CubicBezier(0.34f, 1.56f, 0.64f, 1.0f)  // [.34,1.56,.64,1]
        val DEFAULT_INTERPOLATOR = CubicBezier(0.1992f, 0.0106f, 0.2792f, 0.9103f)

        val SLOWMO = CubicBezier(0.5f, 0.06f, 0.5f, 1.0f)           // cubic-bezier(.5,.06,.5,1)
        // A negative y1 makes the output dip below 0 before it overshoots past 1.
        val ANTICIPATE = CubicBezier(0.68f, -0.55f, 0.27f, 1.55f)   // cubic-bezier(.68,-0.55,.27,1.55)
        val BURST = CubicBezier(0.05f, 0.7f, 0.1f, 1.0f)            // cubic-bezier(.05,.7,.1,1)
    }
}
