package com.jalberia.app.fx

import android.graphics.Path
import kotlin.math.cos
import kotlin.math.sin

/**
 * Drone glyph geometry: arms, rotors, body ring and status dots, as Android Path / float arrays.
 *
 * Drawing is component-local and centered at origin; callers first translate to the drone center, then scale(s, s).
 */
object Drone {

    /**
     * Rotor centers: (-36,-36),(36,-36),(-36,36),(36,36).
     */
    val ROTORS: Array<FloatArray> = arrayOf(
        floatArrayOf(-ROTOR_OFFSET, -ROTOR_OFFSET),
        floatArrayOf(ROTOR_OFFSET, -ROTOR_OFFSET),
        floatArrayOf(-ROTOR_OFFSET, ROTOR_OFFSET),
        floatArrayOf(ROTOR_OFFSET, ROTOR_OFFSET),
    )

    /**
     * Spin direction per rotor, in the same order as ROTORS.
     */
    val ROTOR_DIRS: FloatArray = floatArrayOf(1f, -1f, 1f, -1f)

    const val BODY_R = 10.5f
    const val STATUS_R = 4f
    const val ROTOR_R = 5f
    const val ROTOR_STROKE = 4.5f
    const val BLADE_LEN = 32f
    const val BLADE_W = 3f
    const val ARM_W = 8f

    /** Rotor centers sit at (±36,±36). */
    const val ROTOR_OFFSET = 36f

    /**
     * Propeller blade: a teardrop starting at x=0 and tapering right.
     * SVG path data of the shape built by propPath().
     */
    const val PROP = "M 0 -2.4 C 4 -3.8 9 -3.2 11 -1.6 C 12.5 -0.4 12.6 0.4 11 1.6 C 9 3.2 4 3.8 0 2.4 Z"

    /**
     * Must stay in step with PROP. The blade is symmetric about y=0, so a rotation about the
     * origin spins it around its root.
     */
    fun propPath(): Path {
        val p = Path()
        p.moveTo(0f, -2.4f)
        p.cubicTo(4f, -3.8f, 9f, -3.2f, 11f, -1.6f)
        p.cubicTo(12.5f, -0.4f, 12.6f, 0.4f, 11f, 1.6f)
        p.cubicTo(9f, 3.2f, 4f, 3.8f, 0f, 2.4f)
        p.close()
        return p
    }

    // ── Feather ────────────────────────────────────────────────────────
    // A single symmetric leaf, about 7.6 wide x 8.6 tall, symmetric about the x=0 axis.
    fun featherPath(): Path {
        // The last three segments mirror the first three with x negated and in reverse order, so
        // the outline closes back at (0,-6).
        val p = Path()
        p.moveTo(0f, -6f)
        p.cubicTo(2.2f, -6.5f, 3.4f, -5f, 3.8f, -2.6f)
        p.cubicTo(3.9f, -0.8f, 3.2f, 0.6f, 2.2f, 1.8f)
        p.cubicTo(1.6f, 2.4f, 0.8f, 2.6f, 0f, 2.6f)
        p.cubicTo(-0.8f, 2.6f, -1.6f, 2.4f, -2.2f, 1.8f)
        p.cubicTo(-3.2f, 0.6f, -3.9f, -0.8f, -3.8f, -2.6f)
        p.cubicTo(-3.4f, -5f, -2.2f, -6.5f, 0f, -6f)
        p.close()
        return p
    }

    /**
     * Drone silhouette sample points as interleaved x,y pairs:
     * 16 arm points + 16 rotor rim points + 8 body ring points + 4 status dots = 44 points.
     */
    fun dronePoints(): FloatArray {
        // Sized for exactly 16+16+8+4 = 44 points. Adding a sample without growing this array
        // makes put() throw ArrayIndexOutOfBoundsException.
        val out = FloatArray(44 * 2)
        var i = 0
        fun put(x: Float, y: Float) {
            out[i++] = x; out[i++] = y
        }
        // Arms: 4 samples from the center out to each rotor center.
        for (r in ROTORS) for (k in 0..3) {
            // f runs 0, 1/3, 2/3, 1. Each arm therefore starts at the origin, which repeats four
            // times in total. For rotor (36,-36) it gives (0,0), (12,-12), (24,-24), (36,-36).
            val f = k / 3f
            put(r[0] * f, r[1] * f)
        }
        // Rotor rims: 4 points per rotor at radius ROTOR_R.
        for (r in ROTORS) {
            for (k in 0..3) {
                // Points lie along 45, 135, 225, and 315 degrees.
                val a = Math.toRadians((45 + k * 90).toDouble())
                // Example: rotor (36,36) at 45 degrees gives about (39.54, 39.54).
                put((r[0] + ROTOR_R * cos(a)).toFloat(), (r[1] + ROTOR_R * sin(a)).toFloat())
            }
        }
        // Closed circular ring r=10.5: sample points every 45 degrees.
        for (k in 0..7) {
            val a = Math.toRadians((k * 45).toDouble())
            // Example: k=0 gives (10.5, 0) and k=2 gives (0, 10.5).
            put((BODY_R * cos(a)).toFloat(), (BODY_R * sin(a)).toFloat())
        }
        // Four status dots r=4 in the diagonal directions.
        for (k in 0..3) {
            val a = Math.toRadians((45 + k * 90).toDouble())
            put((STATUS_R * cos(a)).toFloat(), (STATUS_R * sin(a)).toFloat())
        }
        return out
    }
}
