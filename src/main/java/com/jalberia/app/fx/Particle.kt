package com.jalberia.app.fx

import com.jalberia.app.anim.Timeline
import com.jalberia.app.util.Rng
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Debris particle. Fields are mutable so a single instance can be reused.
 */
class Particle {
    var x = 0f
    var y = 0f
    var vx = 0f
    var vy = 0f
    var rot = 0f
    var size = 0f
    var spin = 0f
    var alpha = 0f
    var colorIndex = 0
    var phase = PHASE_FLY

    // Only in PHASE_HOME: target position.
    var tx = 0f
    var ty = 0f

    /**
     * Twinkle progress. <0 meaning not yet arrived; >=0 meaning arrived and twinkling for this many seconds.
     */
    var twinkleT = -1f

    /**
     * When spawned=false, clear to an idle, invisible particle with alpha=0.
     * When spawned=true, reinitialize debris from (IMPACT_X, IMPACT_Y) with velocity, spin, size, and color class.
     * When angle is non-null it is used as the direction; otherwise the direction is sampled from the rng.
     */
    fun reset(rng: Rng, spawned: Boolean, angle: Double? = null) {
        if (spawned) {
            x = Timeline.IMPACT_X
            y = Timeline.IMPACT_Y
            val a = angle ?: rng.uniform(0.0, 2 * PI)
            val sp = rng.uniform(Timeline.P_SPEED_MIN, Timeline.P_SPEED_MAX)
            vx = (cos(a) * sp).toFloat()
            vy = (sin(a) * sp).toFloat()
            rot = rng.uniform(0.0, 360.0).toFloat()
            spin = (rng.uniform(Timeline.P_SPIN_MIN, Timeline.P_SPIN_MAX) * (if (rng.nextDouble() < 0.5) -1.0 else 1.0)).toFloat()
            // Power-law size distribution with a long tail, capped at 11px.
            size = min(11.0, (1.0 - rng.nextDouble()).pow(-1.0 / 2.2) * 3.2).toFloat()
            alpha = 0.95f
            val r = rng.nextDouble()
            // Split of r into color classes: below 0.45, below 0.80, and the rest.
            colorIndex = if (r < 0.45) 0 else if (r < 0.80) 1 else 2
            phase = PHASE_FLY
        } else {
            x = 0f
            y = 0f
            vx = 0f
            vy = 0f
            rot = 0f
            spin = 0f
            size = 0f
            alpha = 0f
            colorIndex = 0
            phase = PHASE_FLY
        }
        // Cleared on both branches, so a reused particle never keeps an old target or twinkle
        // state.
        tx = 0f
        ty = 0f
        twinkleT = -1f
    }

    /** Switch from debris to homing toward (tx, ty), starting from the current velocity. */
    fun setTarget(tx: Float, ty: Float) {
        // Velocity, alpha and twinkleT are left as they are, so homing continues from the debris
        // motion.
        this.tx = tx
        this.ty = ty
        phase = PHASE_HOME
    }

    /**
     * Advance one physics step; units are px/s and pixels, dt in seconds.
     * Drag is expressed as 0.985^(60*dt) so it scales with dt.
     */
    fun step(dt: Float) {
        if (phase == PHASE_FLY) {
            // Decay is the same per second at any frame rate. dt=1/60 gives 0.985 and dt=1/30
            // gives 0.985^2 ≈ 0.970.
            val drag = Timeline.P_DRAG.pow(60f * dt)
            vx *= drag
            // Gravity of 60 px/s^2 toward +y is added after the drag.
            vy = vy * drag + Timeline.P_GRAVITY * dt
            x += vx * dt
            y += vy * dt
            rot += spin * dt
            alpha *= 0.9995f.pow(60f * dt)
            return
        }

        // PHASE_HOME: damped spring toward the target, speed capped at 1400 px/s.
        // At dt=1/60 this removes 22% of the velocity per step.
        val damp = Timeline.SPRING_DAMP.pow(60f * dt)
        vx = (vx + Timeline.SPRING_K * (tx - x) * dt) * damp
        vy = (vy + Timeline.SPRING_K * (ty - y) * dt) * damp
        val sp = hypot(vx, vy)
        if (sp > Timeline.HOME_VMAX) {
            // Rescaling keeps the direction and limits only the magnitude.
            val scale = Timeline.HOME_VMAX / sp
            vx *= scale
            vy *= scale
        }
        x += vx * dt
        y += vy * dt
        rot += spin * 0.4f * dt
        val dist = hypot(tx - x, ty - y)
        if (twinkleT >= 0f) {
            twinkleT += dt
            // 80 ms fade to half alpha: 1 - 0.5 * min(t/0.08, 1).
            alpha = 1f - 0.5f * min(twinkleT / 0.08f, 1f)
        } else if (dist < Timeline.HOME_EPS) {
            // Snap to the target once within 6px and start twinkling.
            x = tx
            y = ty
            twinkleT = 0f
            alpha = 1f
        } else {
            // min() also lowers a higher alpha, such as 0.95 carried over from flight, straight to
            // 0.7.
            alpha = min(alpha + dt * 0.3f, 0.7f)
        }
    }

    companion object {
        const val PHASE_FLY = 0
        const val PHASE_HOME = 1
    }
}
