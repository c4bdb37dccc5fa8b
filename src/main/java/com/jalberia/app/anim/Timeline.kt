/*
 * Derives every animated value of a splash-to-login sequence from one clock, nowMs, which only
 * step and skipTo advance. Each observer maps nowMs into windows bounded by the T*_END and literal
 * millisecond marks, shapes the progress with CubicBezier curves and blends with lerp, so the
 * renderer can query them in any order within a frame. step is where integration happens: it adds
 * to rotorAngle from rotorSpeed, seeds the particle pool at T4_END, assigns logo waypoints at
 * T5_END, and skips integration during the hit-stop window. All randomness comes from the single
 * seeded rng, so one seed plus one dtMs sequence reproduces the same particle launches.
 */
package com.jalberia.app.anim

import com.jalberia.app.fx.Drone
import com.jalberia.app.fx.Particle
import com.jalberia.app.util.Rng
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * 主动画的纯 Kotlin 时间线核。本文件只算状态：所有时间（毫秒）由 [step] 推进。
 *
 * 确定性：一切随机走带种子的 [Rng]，时间全由调用方喂入 `dtMs`。
 *
 * 坐标系：所有 x/y 均为 540×960 设计画布像素。
 */
class Timeline(seed: Long = 42L) {

    // ── 全局时间 ─────────────────────────────────────────────────────────────
    var nowMs: Float = 0f
    /**
     * Accumulated rotor angle, integrated only in step from rotorSpeed; skipTo and the hit-stop
     * window leave it at its last value.
     */
    var rotorAngle: Float = 0f

    /**
     * Shared by the spawn code in step and in skipTo; the order and number of draws decide every
     * particle's launch state for a given seed.
     */
    private val rng = Rng(seed)
    /**
     * Fixed pool of N_PARTICLES; particle i is paired with waypoint pair i of logoTargets.
     */
    val particles: Array<Particle> = Array(N_PARTICLES) { Particle() }

    /** 粒子目标是否已写成 logo 路点。 */
    private var homed = false
    /** 粒子群是否已播种。 */
    private var spawned = false

    /** logo 路点：无人机轮廓点 ×LOGO_DRONE_SCALE + logo 中心。 */
    private val logoTargets: FloatArray = FloatArray(N_PARTICLES * 2).also { buf ->
        val pts = Drone.dronePoints()
        // Interleaved x,y layout: 44 particles need 88 floats, so Drone.dronePoints must supply at
        // least that many values or the indexing throws.
        for (i in 0 until N_PARTICLES) {
            // Example: an outline point at (20, -10) lands at (280, 361.72) with scale 0.5 and
            // centre (270, 366.72).
            buf[i * 2] = LOGO_DRONE_CENTER_X + pts[i * 2] * LOGO_DRONE_SCALE
            buf[i * 2 + 1] = LOGO_DRONE_CENTER_Y + pts[i * 2 + 1] * LOGO_DRONE_SCALE
        }
    }

    // ── 总控 ────────────────────────────────────────────────────────────────

    /** 撞击顿帧（T3–T4）：此间 [step] 不推进转子与粒子。 */
    fun hitStop(): Boolean = nowMs in T3_END..T4_END

    /** 把时钟直接拨到 [ms]：未播种则整群播种，未归位则直接写入 logo 路点。 */
    fun skipTo(ms: Float) {
        // Only moves forward; a target at or before nowMs is ignored, so the clock never rewinds.
        if (nowMs >= ms) return
        nowMs = ms
        if (!spawned) {
            // Unlike step, each particle gets its own uniform heading instead of a random-walk
            // angle, so launch states after skipTo generally differ from a played-through run with
            // the same seed.
            particles.forEach { it.reset(rng, true, rng.uniform(0.0, 2 * PI)) }
            spawned = true
        }
        // The spawn block runs first, so targets are always written onto already-seeded particles;
        // the jump does not advance rotorAngle.
        if (!homed) {
            particles.forEachIndexed { i, p -> p.setTarget(logoTargets[i * 2], logoTargets[i * 2 + 1]) }
            homed = true
        }
    }

    // ── 各层观察量 ───────────────────────────────────────────────────────────

    /** 种子：快速淡入，T0 之后淡出。 */
    fun seedAlpha(): Float =
        (CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(0f, 120f, nowMs)) * 0.95f *
                (1f - CubicBezier.EASE_OUT.getInterpolation(segProgress(T0_SEED_END, 260f, nowMs)))).clamp01()

    /** 种子半径：以 T0 时长为周期呼吸。 */
    fun seedRadius(): Float = breath(nowMs / T0_SEED_END % 1f) * 0.6f + 2f

    /** 光晕半径：蓄力期缓慢扩大，起飞前再放大。 */
    fun haloRadius(): Float {
        // Two chained phases: the inflate result becomes the start of the collapse lerp, so the
        // radius grows 3→130 during T0–T1 and only then heads toward 150 during T1–T2, staying
        // continuous at T1_END.
        val inflate = CubicBezier.SLOWMO.getInterpolation(segProgress(T0_SEED_END, T1_END, nowMs))
        val inflateR = lerp(3f, 130f, inflate)
        val collapse = CubicBezier.ANTICIPATE.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        return lerp(inflateR, 150f, collapse)
    }

    /**
     * Same chaining as haloRadius for opacity (0.25→0.16, then toward 0.4), multiplied by a
     * fade-out factor from T2_END to 1410 ms so the halo disappears during the dash.
     */
    fun haloAlpha(): Float {
        val inflate = CubicBezier.SLOWMO.getInterpolation(segProgress(T0_SEED_END, T1_END, nowMs))
        val inflateA = lerp(0.25f, 0.16f, inflate)
        val collapse = CubicBezier.ANTICIPATE.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        return (lerp(inflateA, 0.4f, collapse) *
                (1f - CubicBezier.EASE_IN.getInterpolation(segProgress(T2_END, 1410f, nowMs)))).clamp01()
    }

    /** logo 形变进度 0→1。 */
    fun iconMorph(): Float = CubicBezier.SLOWMO.getInterpolation(segProgress(0f, MORPH_END, nowMs))

    /** 转子转速：蓄力逐步加速，起飞时爆发。 */
    fun rotorSpeed(): Float {
        // Three chained stages, each starting from the previous stage's value: idle ramps
        // 0→ROTOR_IDLE in T0–T1, fast heads toward ROTOR_FAST from 1060 ms to T2_END (overlapping
        // the last 60 ms of the idle ramp), and burst toward ROTOR_BURST spans T2–T3.
        val idle = lerp(0f, ROTOR_IDLE,
            CubicBezier.SLOWMO.getInterpolation(segProgress(T0_SEED_END, T1_END, nowMs)))
        val fast = lerp(idle, ROTOR_FAST,
            CubicBezier.ANTICIPATE.getInterpolation(segProgress(1060f, T2_END, nowMs)))
        return lerp(fast, ROTOR_BURST,
            CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs)))
    }

    /**
     * Grows 0.92→1 while charging; the BURST stage then scales from that value to 1.18 during the
     * dash.
     */
    fun droneScale(): Float {
        val s = lerp(0.92f, 1f, CubicBezier.SLOWMO.getInterpolation(segProgress(T0_SEED_END, T1_END, nowMs)))
        return lerp(s, 1.18f, CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs)))
    }

    /** 无人机透明度：T4 之后迅速淡出。 */
    fun droneAlpha(): Float {
        // Before T4_END the factor stays 1; after it the drone fades out over 30 ms.
        var a = 1f
        if (nowMs > T4_END) {
            a *= 1f - CubicBezier.EASE_IN.getInterpolation(segProgress(T4_END, T4_END + 30f, nowMs))
        }
        return a.clamp01()
    }

    /**
     * Three chained phases: drift from canvas centre CX to DRONE_HOME_X between MORPH_END and
     * T1_END, wind back by PULL_X during T1–T2, then an uneased linear move to IMPACT_X during
     * T2–T3. Example: launch x is 270 - 38 = 232, travelling about 101.72 px to 333.72.
     */
    fun dronePosX(): Float {
        val pull = CubicBezier.SLOWMO.getInterpolation(segProgress(MORPH_END, T1_END, nowMs))
        val p1 = lerp(CX, DRONE_HOME_X, pull)
        val w = CubicBezier.EASE_IN.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        val releasedX = lerp(p1, DRONE_HOME_X - PULL_X, w)
        val x3 = segProgress(T2_END, T3_END, nowMs)
        return lerp(releasedX, IMPACT_X, x3)
    }

    /**
     * Mirrors dronePosX, except that the wind-back adds PULL_Y to y and the charging bob is
     * inserted before it.
     */
    fun dronePosY(): Float {
        val pull = CubicBezier.SLOWMO.getInterpolation(segProgress(MORPH_END, T1_END, nowMs))
        val p1 = lerp(CY, DRONE_HOME_Y, pull)
        // Bob amplitude is 4 px; at nowMs = 305, 125 ms into the window, the phase is a quarter
        // period and the result is p1 + 4.
        val bobbed = if (nowMs in T0_SEED_END..T1_END) {
            // 蓄力期 500ms 周期的上下浮动
            p1 + sin((nowMs - T0_SEED_END) * (2 * PI.toFloat()) / 500f) * 4f
        } else p1
        val w = CubicBezier.EASE_IN.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        val releasedY = lerp(bobbed, DRONE_HOME_Y + PULL_Y, w)
        val y3 = segProgress(T2_END, T3_END, nowMs)
        return lerp(releasedY, IMPACT_Y, y3)
    }

    /**
     * 无人机自转，分三段：
     *   T0–T1：SLOWMO 从 -6° 缓转到 -2°；
     *   T1–T2：EASE_IN 从 -2° 拉到 -26°；
     *   T2–T3：BURST 从 -26° 猛拍到 -38°。
     */
    fun droneRotation(): Float {
        // Nested lerps make each phase start from the angle reached by the earlier phases, so the
        // rotation carries over across T1_END and T2_END.
        val eSlow = CubicBezier.SLOWMO.getInterpolation(segProgress(T0_SEED_END, T1_END, nowMs))
        val eUp = CubicBezier.EASE_IN.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        val eFly = CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs))
        return lerp(lerp(lerp(-6f, -2f, eSlow), -26f, eUp), -38f, eFly)
    }

    /** 冲刺残影：每 16ms 回溯一帧，每项 [x, y, 缩放, alpha]。 */
    fun ghostTrail(): ArrayList<FloatArray> {
        // Returns an empty list outside 1270–1400 ms; the upper bound lets samples persist 30 ms
        // past T3_END.
        val list = ArrayList<FloatArray>(6)
        if (nowMs < T2_END || nowMs > 1400f) return list
        for (i in 1..6) {
            val fi = i.toFloat()
            // Ghost i samples the path 16·i ms in the past, and samples before T2_END are skipped:
            // at nowMs = 1300 only i = 1 (t = 1284) survives.
            val t = nowMs - 16f * fi
            if (t < T2_END) continue
            val w = segProgress(T2_END, T3_END, t)
            // Uses a linear path from the wound-back point to IMPACT rather than dronePosX/Y.
            // Scale shrinks 6% per step back and alpha drops 0.045 per step: i = 1 gives 0.215,
            // and i = 6 gives -0.01, clamped to 0.
            list.add(floatArrayOf(
                lerp(DRONE_HOME_X - PULL_X, IMPACT_X, w),
                lerp(DRONE_HOME_Y + PULL_Y, IMPACT_Y, w),
                lerp(1.05f, 1.45f, w) * (1f - 0.06f * fi),
                (0.26f - fi * 0.045f).coerceAtLeast(0f),
            ))
        }
        return list
    }

    fun dawnAlpha(): Float =
        CubicBezier.EASE_OUT.getInterpolation(segProgress(T4_END, 1660f, nowMs)).clamp01()

    fun glowAlpha(): Float =
        (CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(T4_END, 1920f, nowMs)) * 0.35f).clamp01()

    fun logoBlueprintAlpha(): Float =
        (CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(1800f, 2160f, nowMs)) * 0.12f).clamp01()

    /** logo 透明度：回弹显现，T7 后 120ms 内轻微脉动。 */
    fun logoAlpha(): Float {
        // The reveal runs from 2320 ms to T7_END; the 120 ms pulse after it adds ±0.012 with a 260
        // ms period, so it covers less than half a cycle.
        val a = CubicBezier.EASE_OUT_BACK.getInterpolation(segProgress(2320f, T7_END, nowMs)).clamp01()
        return if (nowMs in T7_END..2580f) {
            (a + sin((nowMs - T7_END) * (2 * PI.toFloat()) / 260f) * 0.012f).clamp01()
        } else a
    }

    /**
     * Scale settles from 1.06 to 1 over the same window as logoAlpha and gets the same pulse,
     * without clamping.
     */
    fun logoScale(): Float {
        val s = lerp(1.06f, 1f, CubicBezier.EASE_OUT_BACK.getInterpolation(segProgress(2320f, T7_END, nowMs)))
        return if (nowMs in T7_END..2580f) {
            s + sin((nowMs - T7_END) * (2 * PI.toFloat()) / 260f) * 0.012f
        } else s
    }

    fun splashAlpha(): Float =
        (1f - CubicBezier.EASE_BOTH.getInterpolation(segProgress(T7_END, T8_END, nowMs))).clamp01()

    /**
     * Fades in from 2520 ms, overlapping the last 360 ms of the splash fade-out in splashAlpha.
     */
    fun mainAlpha(): Float =
        CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(2520f, T8_END, nowMs)).clamp01()

    /** 相机：缓拉推后回落，撞击后叠加一次二次衰减的冲击放大（端点精确为 1）。 */
    fun cameraZoom(): Float {
        // The slow push-in reaches its 5% peak at T2_END and is released by the EASE_OUT factor
        // between T5_END and 2160 ms.
        val slow = CubicBezier.SLOWMO.getInterpolation(segProgress(MORPH_END, T2_END, nowMs))
        var zoom = 1f + slow * 0.05f *
                (1f - CubicBezier.EASE_OUT.getInterpolation(segProgress(T5_END, 2160f, nowMs)))
        // Impact punch of 0.09 times the squared remaining fraction, from just after T3_END until
        // 1840 ms. Halfway, at 1605 ms, remaining is 0.5 and the addition is 0.0225.
        if (nowMs > T3_END && nowMs < 1840f) {
            val remaining = 1f - segProgress(T3_END, 1840f, nowMs)
            zoom += 0.09f * remaining * remaining
        }
        return zoom
    }

    /** 蓄力张力线：14 条等角分布，半径 250→100 收紧，每项 [角度°, 半径, 长度, alpha]。 */
    fun tensionLines(): ArrayList<FloatArray> {
        val list = ArrayList<FloatArray>(14)
        // Empty outside the open interval MORPH_END–T2_END; the lines tighten from radius 250
        // toward 100 as the charge builds.
        if (!(nowMs > MORPH_END && nowMs < T2_END)) return list
        val cinch = CubicBezier.SLOWMO.getInterpolation(segProgress(MORPH_END, T2_END, nowMs))
        val radius = lerp(250f, 100f, cinch)
        // Alpha rises from 0.1 toward 0.5 with the same eased progress.
        val alpha = cinch * 0.4f + 0.1f
        for (i in 0 until 14) {
            val fi = i.toFloat()
            // Base spacing is 360/14 ≈ 25.71°, with a fixed ±5° wobble per index. The radius
            // breathes ±2% around its base value.
            list.add(floatArrayOf(360f / 14f * fi + sin(1.9f * fi) * 5f,
                (sin(nowMs * 0.09f + fi) * 0.02f + 1f) * radius, 46f, alpha))
        }
        return list
    }

    /** 冲刺速度线：从无人机当前位置沿飞行反方向扇形射出，每项 [x, y, 长度, 角度°]。 */
    fun speedLines(): ArrayList<FloatArray> {
        val list = ArrayList<FloatArray>(14)
        // Active only strictly inside the dash window T2–T3.
        if (!(nowMs > T2_END && nowMs < T3_END)) return list
        // The origin is recomputed here with BURST easing instead of being read from dronePosX/Y.
        val w = CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs))
        val x = lerp(DRONE_HOME_X - PULL_X, IMPACT_X, w)
        val y = lerp(PULL_Y + DRONE_HOME_Y, IMPACT_Y, w)
        // Heading of the home→impact vector; adding 180° points the fan backward. With dx ≈ 63.72
        // and dy ≈ 0.03, the heading is about 0.03°.
        val hDeg = Math.toDegrees(
            atan2((IMPACT_Y - DRONE_HOME_Y).toDouble(), (IMPACT_X - DRONE_HOME_X).toDouble())).toFloat()
        for (i in 0 until 14) {
            // Lengths cycle through three tiers of +0, +40 and +80 by i % 3 and grow by up to 100
            // as w rises; the offsets spread the 14 lines evenly from -30° (i = 0) to +30° (i =
            // 13).
            val along = 100f * w + 60f + (i % 3) * 40f
            val off = i * (60f / 13f) - 30f
            list.add(floatArrayOf(x, y, along, hDeg + 180f + off))
        }
        return list
    }

    /** 撞击爆发线：18 条自撞击点放射，每项 [x, y, 长度, 角度°]。 */
    fun burstLines(): ArrayList<FloatArray> {
        val list = ArrayList<FloatArray>(18)
        // Starts 4 ms before T3_END and ends at T5_END; the lines lengthen from 90 toward 240.
        if (!(nowMs > T3_END - 4f && nowMs < T5_END)) return list
        val q = CubicBezier.EASE_OUT.getInterpolation(segProgress(T3_END, T5_END, nowMs))
        val along = q * 150f + 90f
        for (i in 0 until 18) {
            val fi = i.toFloat()
            // 18 steps of 20° cover the full circle, with a fixed per-index wobble of up to ±6°.
            val angle = 20f * fi + sin(fi * 1.7f) * 6f
            list.add(floatArrayOf(IMPACT_X, IMPACT_Y, along, angle))
        }
        return list
    }

    /** 撞击星芒：撞击后 50ms 内显示。 */
    fun impactStarActive(): Boolean = nowMs in T3_END..(T3_END + 50f)

    /** 星芒长度：50ms 内从 40 增长到 80。 */
    fun impactStarLen(): Float = segProgress(T3_END, T3_END + 50f, nowMs) * 40f + 40f

    /** 冲击波环：双环连发，第二道晚 90ms、更淡；每项 [半径, alpha]。 */
    fun shockRings(): ArrayList<FloatArray> {
        val list = ArrayList<FloatArray>(2)
        // Both rings share the 1840 ms cutoff, and the second starts at T4_END + 90 = 1570 ms.
        // Each expands 16→240 px over 500 ms while fading from 0.55 (first) or 0.35 (second)
        // toward 0.
        if (!(nowMs > T4_END && nowMs < 1840f)) return list
        for (i in 0 until 2) {
            val fi = i.toFloat()
            val start = 90f * fi + T4_END
            val ease = CubicBezier.EASE_OUT.getInterpolation(segProgress(start, start + 500f, nowMs))
            list.add(floatArrayOf(lerp(16f, 240f, ease), (0.55f - fi * 0.2f) * (1f - ease)))
        }
        return list
    }

    /**
     * Uses the same inclusive window as hitStop.
     */
    fun impactFrameActive(): Boolean = nowMs in T3_END..T4_END
    fun whiteFlashAlpha(): Float = if (nowMs < T3_END || nowMs > T3_END + 45f) 0f else 1f
    /**
     * Falls linearly from 0.35 to 0 over the 70 ms after T4_END.
     */
    fun impactFlashAlpha(): Float = if (nowMs < T4_END || nowMs > T4_END + 70f) 0f
        else (1f - segProgress(T4_END, T4_END + 70f, nowMs)) * 0.35f

    /** 画面抖动 [dx, dy]：蓄力抖、撞击冲击抖、字标落定抖三段叠加。 */
    fun impactShake(): FloatArray {
        // The three windows (1120–1270, 1370–1510 and 2280–2540 ms) are disjoint, so at most one
        // contributes at any time.
        var sx = 0f; var sy = 0f
        // 蓄力抖：振幅随进度增大
        if (nowMs in T1_END..T2_END) {
            val q = segProgress(T1_END, T2_END, nowMs)
            // Amplitude grows as (0.5 + 0.9q)·q, giving 0.475 px at the midpoint and 1.4 px at
            // T2_END. Frequencies are in hertz because time is converted to seconds.
            val amp = (0.5f + 0.9f * q) * q
            val at = (nowMs / 1000f).toDouble()
            sx += sin(2 * PI * 45 * at).toFloat() * amp
            sy += amp * cos(at * (2 * PI * 52)).toFloat()
        }
        // 撞击：沿飞行方向的冲击位移 + 衰减的高频抖动
        if (nowMs in T3_END..(T3_END + 140f)) {
            val d = 1f - segProgress(T3_END, T3_END + 140f, nowMs)
            // The kick starts at 9.5 px along the KICK_UX/KICK_UY unit vector and falls off with
            // d², while the jitter decays linearly from 0.7 px; the phase here is measured from
            // T3_END.
            val kick = 9.5f * d * d
            val jitter = d * 0.7f
            val at = ((nowMs - T3_END) / 1000f).toDouble()
            sx = sx + KICK_UX * kick + sin(2 * PI * 19 * at).toFloat() * jitter
            sy = sy + KICK_UY * kick + jitter * cos(at * (2 * PI * 23)).toFloat()
        }
        // 字标落定抖
        if (nowMs in T6_END..2540f) {
            // The settle shake starts at 2.2 px when the wordmark begins and decays linearly to 0
            // at 2540 ms.
            val d = 1f - segProgress(T6_END, 2540f, nowMs)
            val amp = d * 2.2f
            val at = (nowMs / 1000f).toDouble()
            sx += sin(2 * PI * 17 * at).toFloat() * amp
            sy += amp * cos(at * (2 * PI * 21)).toFloat()
        }
        return floatArrayOf(sx, sy)
    }

    /**
     * Falls linearly from 0.35 to 0 across 2190–2320 ms and ends where the logo reveal begins.
     */
    fun settleFlash(): Float = if (nowMs < 2190f || nowMs > 2320f) 0f else (1f - segProgress(2190f, 2320f, nowMs)) * 0.35f

    /** 无人机形变 [sx, sy]：蓄力期拉长压扁，冲刺时进一步拉伸。 */
    fun droneStretch(): FloatArray {
        // The ANTICIPATE stage sets the charging squash (x toward 1.08, y toward 0.9); the BURST
        // stage during T2–T3 carries it on to 1.45 by 0.75.
        val eH = CubicBezier.ANTICIPATE.getInterpolation(segProgress(T1_END, T2_END, nowMs))
        val sx = lerp(lerp(1f, 1.08f, eH), 1.45f, CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs)))
        val sy = lerp(lerp(1f, 0.9f, eH), 0.75f, CubicBezier.BURST.getInterpolation(segProgress(T2_END, T3_END, nowMs)))
        return floatArrayOf(sx, sy)
    }

    // 字标逐字入场：每字错开 50ms
    fun wordmarkCharAlpha(i: Int): Float {
        // Character i starts 50·i ms after T6_END and fades in over 90 ms; for i = 3 that is
        // 2430–2520 ms.
        val start = i * 50f + T6_END
        return CubicBezier.EASE_IN.getInterpolation(segProgress(start, start + 90f, nowMs)).clamp01()
    }

    /** 字标单字上浮偏移：落下后带一次衰减的小回弹。 */
    fun wordmarkCharRise(i: Int): Float {
        val start = i * 50f + T6_END
        val landed = start + 90f
        // Drops from 44 px to 0 by landing, then adds a bump of sin(πs)·5·(1−s) over the next 80
        // ms; at s = 0.5 that is 2.5 px.
        val rise = (1f - CubicBezier.EASE_IN.getInterpolation(segProgress(start, landed, nowMs))) * 44f
        val s = segProgress(landed, start + 170f, nowMs)
        return rise + sin(PI.toFloat() * s) * 5f * (1f - s)
    }

    fun wordmarkCharDust(i: Int): Float {
        // Dust is 1 at landing and decays linearly to 0 over 80 ms.
        val landed = i * 50f + T6_END + 90f
        return (1f - segProgress(landed, landed + 80f, nowMs)).clamp01()
    }

    fun wordmarkUnderline(): Float = CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(2400f, 2500f, nowMs))
    fun wordmarkShine(): Float = CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(2520f, 2800f, nowMs))

    // ── 登录页 ─────────────────────────────────────────────────────────────

    /** 登录 logo 移到头部的进度 0→1（带回弹）。 */
    fun loginLogoProgress(): Float = CubicBezier.EASE_OUT_BACK.getInterpolation(segProgress(2650f, 3050f, nowMs))
    /**
     * Moves the logo from its splash centre to LOGIN_LOGO_Y and from scale 0.5 to 0.79, using the
     * shared back-eased progress.
     */
    fun loginLogoY(): Float = lerp(LOGO_DRONE_CENTER_Y, LOGIN_LOGO_Y, loginLogoProgress())
    fun loginLogoScale(): Float = lerp(LOGO_DRONE_SCALE, LOGIN_LOGO_SCALE, loginLogoProgress())

    /** 登录表单各元素交错入场：返回 [alpha, offsetY]。 */
    fun loginCaption(i: Int): FloatArray {
        // Caption i starts 60·i ms after 2750 ms and rises from 14 px below over 160 ms; p and the
        // offset move together, so the offset reaches 0 at full opacity.
        val start = i * 60f + 2750f
        val p = CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(start, start + 160f, nowMs)).clamp01()
        return floatArrayOf(p, (1f - p) * 14f)
    }
    fun loginField(): FloatArray {
        val p = CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(2850f, 3120f, nowMs)).clamp01()
        return floatArrayOf(p, (1f - p) * 36f)
    }
    /**
     * Alpha and scale share the 3000–3280 ms window but use different curves; the scale starts at
     * 0.88.
     */
    fun loginButton(): FloatArray {  // alpha, scale
        val p = CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(3000f, 3280f, nowMs)).clamp01()
        val s = lerp(0.88f, 1f, CubicBezier.EASE_OUT_BACK.getInterpolation(segProgress(3000f, 3280f, nowMs)))
        return floatArrayOf(p, s)
    }
    /** 登录按钮呼吸辉光 alpha，呼吸周期 1600ms。 */
    fun loginGlowAlpha(): Float =
        CubicBezier.EASE_OUT_QUINT.getInterpolation(segProgress(3000f, 3320f, nowMs)).clamp01() *
                (breath(nowMs / 1600f % 1f) * 0.05f + 0.14f)

    /** 逐帧推进。 */
    fun step(dtMs: Float) {
        // The clock advances before any threshold check, so a single large dtMs can cross both
        // T4_END and T5_END, and then both blocks run in order.
        nowMs += dtMs

        // T4 起整群播种，方向角沿高斯随机游走依次错开
        if (!spawned && nowMs >= T4_END) {
            // The heading is a random walk: each particle's angle adds rng.gauss(0.0, 1.1) to the
            // previous one, and % keeps it within ±2π.
            var theta = rng.uniform(0.0, 2 * PI)
            for (p in particles) {
                theta = (theta + rng.gauss(0.0, 1.1)) % (2 * PI)
                p.reset(rng, true, theta)
            }
            spawned = true
        }
        // T5 起把粒子目标写成 logo 路点
        if (!homed && nowMs >= T5_END) {
            // From T5_END on, particles steer toward the logo outline, with index order matching
            // logoTargets.
            particles.forEachIndexed { i, p -> p.setTarget(logoTargets[i * 2], logoTargets[i * 2 + 1]) }
            homed = true
        }

        // The threshold blocks above still run during hit-stop; only integration is skipped. At
        // exactly T4_END the swarm is seeded but not stepped in that frame.
        if (hitStop()) return  // 撞击顿帧：转子与粒子冻结
        val dt = dtMs / 1000f

        // 转子角按当前转速积分
        // rotorSpeed is per second, since dt is converted from milliseconds.
        rotorAngle += rotorSpeed() * dt

        // 只积分仍可见的粒子
        for (p in particles) {
            if (p.alpha > 0f) p.step(dt)
        }
    }

    /**
     * The segment windows and the hit-stop range take neighbouring T*_END marks as start and end,
     * so they rely on those marks increasing.
     */
    companion object {
        // 设计画布
        const val DESIGN_W = 540f; const val DESIGN_H = 960f
        /**
         * CX, CY = 270, 480 is the canvas centre the drone drifts from.
         */
        const val CX = DESIGN_W / 2f
        const val CY = DESIGN_H / 2f

        /**
         * The pool size also sets how many outline points are read from Drone.dronePoints.
         */
        const val N_PARTICLES = 44
        const val KITE_R = 96f

        // 时间轴（毫秒）
        const val T0_SEED_END = 180f      // 种子成型
        const val T1_END = 1120f          // 蓄力结束
        const val T2_END = 1270f          // 冲刺开始
        const val T3_END = 1370f          // 撞击
        const val T4_END = 1480f          // 撞击顿帧结束
        const val T5_END = 1720f
        const val T6_END = 2280f          // 字标开始入场
        const val T7_END = 2460f
        const val T8_END = 2880f          // 主界面完全显现
        const val LOGIN_END = 3780f

        const val MORPH_END = 420f        // logo 形变完成

        const val SPRING_K = 200f
        const val SPRING_DAMP = 0.78f

        const val HOME_EPS = 6f
        const val HOME_VMAX = 1400f

        // 粒子参数
        const val P_DRAG = 0.985f
        const val P_GRAVITY = 60f
        const val P_SPEED_MIN = 540.0
        const val P_SPEED_MAX = 1200.0
        const val P_SPIN_MIN = 60.0
        const val P_SPIN_MAX = 220.0

        // 转子转速
        const val ROTOR_IDLE = 1200f
        const val ROTOR_SLOW = 1200f
        const val ROTOR_FAST = 3000f
        const val ROTOR_BURST = 4800f
        const val ROTOR_BLUR = 900f

        // 蓄力时无人机被拉离的偏移
        const val PULL_X = 38f
        const val PULL_Y = 30f

        const val LOGO_DRONE_SCALE = 0.5f     // logo 中无人机的缩放
        const val WORDMARK_SIZE = 64f

        // 登录页布局
        const val LOGIN_LOGO_Y = 95f
        const val LOGIN_LOGO_SCALE = 0.79f
        const val LOGIN_FIELD_TOP = 440f
        const val LOGIN_BTN_TOP = 580f

        // 无人机停靠位置与撞击点
        val DRONE_HOME_X: Float = 270f
        val DRONE_HOME_Y: Float = 366.68735f
        val IMPACT_X: Float = 333.71997f
        val IMPACT_Y: Float = 366.72f

        // 撞击震动方向：停靠点→撞击点的单位向量
        private val FLIGHT_LEN = sqrt((IMPACT_X - DRONE_HOME_X) * (IMPACT_X - DRONE_HOME_X) +
                (IMPACT_Y - DRONE_HOME_Y) * (IMPACT_Y - DRONE_HOME_Y))
        /**
         * FLIGHT_LEN ≈ 63.72, so the unit vector is about (1.0, 0.0005) and the impact kick is
         * almost purely horizontal.
         */
        val KICK_UX: Float = (IMPACT_X - DRONE_HOME_X) / FLIGHT_LEN
        val KICK_UY: Float = (IMPACT_Y - DRONE_HOME_Y) / FLIGHT_LEN

        // logo 中无人机的中心
        val LOGO_DRONE_CENTER_X: Float = 270f
        val LOGO_DRONE_CENTER_Y: Float = 366.72f
        val WORDMARK_Y: Float = 458.87997f
    }
}
