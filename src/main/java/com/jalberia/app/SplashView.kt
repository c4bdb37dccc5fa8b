/*
 * Full-screen View that plays the splash animation frame by frame and then fades itself out. As a
 * Choreographer frame callback it advances the Timeline by the measured gap between frames,
 * redraws, and reposts itself until the timeline's nowMs reaches LOGIN_END. It then sets finished
 * and fires onSplashDone once. onDraw reads every position, alpha and scale from the Timeline and
 * paints the layers in a fixed order on the design canvas, scaled to fit and centred. The paints
 * and one RectF are shared by all drawing helpers, so each helper sets colour, alpha and width
 * before it draws.
 */
package com.jalberia.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.Choreographer
import android.view.View
import com.jalberia.app.anim.Timeline
import com.jalberia.app.anim.lerp
import com.jalberia.app.fx.Drone
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * 开屏动画：逐帧用真实帧间隔推进 [Timeline]，按它给出的状态把各层从 540×960 设计画布缩放画到本 View。
 * 时间线走完调一次 [onSplashDone] 并停在最后一帧；[startReveal] 淡出后调一次 [onRevealDone]。
 */
class SplashView(context: Context) : View(context), Choreographer.FrameCallback {

    var onSplashDone: (() -> Unit)? = null
    var onRevealDone: (() -> Unit)? = null

    private val timeline = Timeline()
    /**
     * -1 means no frame has been seen yet, so the first frame steps by 0 ms.
     */
    private var lastFrameNs = -1L
    /**
     * Once true, no further frames are posted. onAttachedToWindow checks it, so reattaching after
     * the end does not fire onSplashDone again.
     */
    private var finished = false
    private var revealing = false

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * Both paths are built once and reused on every frame.
     */
    private val prop = Drone.propPath()
    private val feather = Drone.featherPath()
    private val wordmark = context.getString(R.string.app_name)
    private val rect = RectF()

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A view detached mid-animation resumes on reattach from where the timeline stopped.
        // lastFrameNs still holds the old frame time, so the first step is capped at 64 ms.
        if (!finished) Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onDetachedFromWindow() {
        // Removing the callback on detach keeps doFrame from running, and the timeline from
        // advancing, while off screen.
        Choreographer.getInstance().removeFrameCallback(this)
        super.onDetachedFromWindow()
    }

    override fun doFrame(frameTimeNanos: Long) {
        // 两帧之间的真实间隔；卡顿后的长间隔截到 64ms，免得粒子的弹簧积分一步跳飞。
        val dtMs = if (lastFrameNs < 0) 0f else min((frameTimeNanos - lastFrameNs) / 1e6f, 64f)
        lastFrameNs = frameTimeNanos
        // For example, frames at 1,000,000,000 ns and 1,016,700,000 ns step by 16.7 ms, while a
        // 200 ms stall steps by only 64. After a stall the animation falls behind the clock
        // instead of jumping.
        timeline.step(dtMs)
        invalidate()
        // Nothing is reposted once the end is reached, so the last drawn frame stays on screen and
        // onSplashDone fires on exactly the frame that crossed the end.
        if (timeline.nowMs >= Timeline.LOGIN_END) {
            finished = true
            onSplashDone?.invoke()
        } else {
            Choreographer.getInstance().postFrameCallback(this)
        }
    }

    /** 淡出本 View（300ms），结束时调一次 [onRevealDone]。重复调用无效。 */
    fun startReveal() {
        if (revealing) return
        revealing = true
        // withEndAction runs on the UI thread after the alpha animation completes. Until then the
        // view is still attached and drawn, just increasingly transparent.
        animate().alpha(0f).setDuration(REVEAL_MS).withEndAction { onRevealDone?.invoke() }.start()
    }

    override fun onDraw(canvas: Canvas) {
        val t = timeline
        canvas.drawColor(Color.BLACK)
        // The smaller of the two ratios makes the whole design fit. A view twice as wide as the
        // design and 2.5 times as tall gets scale 2, with equal empty bands above and below.
        val s = min(width / Timeline.DESIGN_W, height / Timeline.DESIGN_H)
        canvas.save()
        canvas.translate((width - Timeline.DESIGN_W * s) / 2f, (height - Timeline.DESIGN_H * s) / 2f)
        canvas.scale(s, s)

        // 背景：黎明、登录页底色、logo 辉光
        fillRect(canvas, DAWN, t.dawnAlpha() * t.splashAlpha())
        // These background layers are drawn before the camera transform, so they neither shake nor
        // zoom.
        fillRect(canvas, LOGIN_BG, t.mainAlpha())
        circle(canvas, Timeline.LOGO_DRONE_CENTER_X, t.loginLogoY(), 200f, GLOW, t.glowAlpha())

        // 镜头：抖动 + 以画布中心缩放
        canvas.save()
        val shake = t.impactShake()
        canvas.translate(shake[0], shake[1])
        // Shake and zoom apply to everything until the matching restore: seed, drone, lines,
        // particles, logo and wordmark. The login form and flashes are drawn after it and stay
        // still.
        canvas.scale(t.cameraZoom(), t.cameraZoom(), Timeline.CX, Timeline.CY)

        circle(canvas, Timeline.CX, Timeline.CY, t.seedRadius(), Color.WHITE, t.seedAlpha())
        circle(canvas, t.dronePosX(), t.dronePosY(), t.haloRadius(), GLOW, t.haloAlpha())
        for (l in t.tensionLines()) {
            // Each tension line holds an angle in degrees, an inner distance, a length and an
            // alpha. The ray runs from the inner distance to the inner distance plus the length,
            // measured from the drone.
            val a = Math.toRadians(l[0].toDouble())
            ray(canvas, t.dronePosX(), t.dronePosY(), a, l[1], l[1] + l[2], 2f, Color.WHITE, l[3])
        }
        // Speed lines hold a start point, a length and a degree angle, all drawn at a fixed alpha
        // of 0.5.
        for (l in t.speedLines()) ray(canvas, l[0], l[1], Math.toRadians(l[3].toDouble()), 0f, l[2], 2f, Color.WHITE, 0.5f)
        // Ghost entries hold a position, a uniform scale and an alpha, and are drawn without
        // rotation.
        for (g in t.ghostTrail()) drone(canvas, g[0], g[1], 0f, g[2], g[2], g[3])
        val stretch = t.droneStretch()
        // The stretch factors multiply the common scale separately along x and y.
        drone(canvas, t.dronePosX(), t.dronePosY(), t.droneRotation(),
            t.droneScale() * stretch[0], t.droneScale() * stretch[1], t.droneAlpha())
        for (l in t.burstLines()) {
            // Only the outer 40% of each burst line is drawn, from 0.6 of its length out to the
            // full length.
            ray(canvas, l[0], l[1], Math.toRadians(l[3].toDouble()), l[2] * 0.6f, l[2], 3f, SPARK, 0.8f)
        }
        if (t.impactStarActive()) {
            for (k in 0 until 4) {
                // Four rays at k·π/2 radians, that is 0°, 90°, 180° and 270°, form a cross on the
                // impact point.
                ray(canvas, Timeline.IMPACT_X, Timeline.IMPACT_Y, Math.PI / 2 * k, 0f, t.impactStarLen(), 4f, Color.WHITE, 1f)
            }
        }
        for (r in t.shockRings()) {
            // Each ring holds a radius and an alpha.
            stroke.color = SPARK; stroke.alpha = alpha255(r[1]); stroke.strokeWidth = 3f
            canvas.drawCircle(Timeline.IMPACT_X, Timeline.IMPACT_Y, r[0], stroke)
        }
        // 粒子：三色碎片，logo 上移时随之淡去
        val keep = 1f - t.loginLogoProgress().coerceIn(0f, 1f)
        for (p in t.particles) {
            if (p.alpha <= 0f) continue
            fill.color = PARTICLE_COLORS[p.colorIndex]; fill.alpha = alpha255(p.alpha * keep)
            canvas.save()
            canvas.translate(p.x, p.y)
            canvas.rotate(p.rot)
            canvas.scale(p.size / 6f, p.size / 6f)
            canvas.drawPath(feather, fill)
            canvas.restore()
        }
        // logo：停在 logo 中心，登录阶段移到头部
        val ls = t.loginLogoScale() * t.logoScale()
        drone(canvas, Timeline.LOGO_DRONE_CENTER_X, t.loginLogoY(), 0f, ls, ls, t.logoAlpha())
        drawWordmark(canvas, t)
        canvas.restore()

        drawLogin(canvas, t)
        // The three flash alphas are summed, and alpha255 caps the result, so 0.7 + 0.6 draws at
        // full white.
        fillRect(canvas, Color.WHITE, t.whiteFlashAlpha() + t.impactFlashAlpha() + t.settleFlash())
        canvas.restore()
    }

    private fun drawWordmark(canvas: Canvas, t: Timeline) {
        text.textSize = Timeline.WORDMARK_SIZE
        val step = Timeline.WORDMARK_SIZE * 1.1f
        // Characters sit in equal cells 1.1 times the text size wide, centred on CX. Four
        // characters at size 40 give 44-unit cells and start at CX − 88.
        val left = Timeline.CX - step * wordmark.length / 2f
        val base = Timeline.WORDMARK_Y + Timeline.WORDMARK_SIZE
        val fade = t.splashAlpha()
        for (i in wordmark.indices) {
            val x = left + step * (i + 0.5f)
            text.color = Color.WHITE; text.alpha = alpha255(t.wordmarkCharAlpha(i) * fade)
            // Drawing one character at a time gives each its own alpha and rise, and the centre
            // alignment puts each one in the middle of its cell.
            canvas.drawText(wordmark, i, i + 1, x, base + t.wordmarkCharRise(i), text)
            // The dust circle shrinks from radius 12 to 2 as dust goes from 0 to 1, while its
            // alpha grows with dust.
            circle(canvas, x, base + 8f, 10f * (1f - t.wordmarkCharDust(i)) + 2f, SPARK,
                t.wordmarkCharDust(i) * t.wordmarkCharAlpha(i) * fade * 0.6f)
        }
        val right = left + step * wordmark.length
        // The underline grows rightwards from the left edge by the wordmarkUnderline fraction of
        // the full width.
        ray(canvas, left, base + 18f, 0.0, 0f, (right - left) * t.wordmarkUnderline(), 3f, SPARK, fade)
        val shine = t.wordmarkShine()
        // The shine band is drawn only strictly inside the range, so no band rests at either end
        // of the word.
        if (shine in 0.01f..0.99f) {
            fill.color = Color.WHITE; fill.alpha = alpha255(0.35f * fade)
            val x = lerp(left, right, shine)
            canvas.drawRect(x - 12f, base - Timeline.WORDMARK_SIZE, x + 12f, base + 8f, fill)
        }
    }

    /** 登录页框架：标题、输入框、按钮（无图的地方画成纯色形状）。 */
    private fun drawLogin(canvas: Canvas, t: Timeline) {
        val captions = arrayOf(wordmark, "手机号一键登录")
        for (i in captions.indices) {
            val c = t.loginCaption(i)
            text.textSize = if (i == 0) 40f else 24f
            text.color = Color.WHITE; text.alpha = alpha255(c[0])
            // Caption 0 is the title at size 40 and caption 1 is at size 24. Their baselines are
            // 220 and 270 before each caption's vertical offset c[1]; c[0] is the alpha.
            canvas.drawText(captions[i], Timeline.CX, 220f + 50f * i + c[1], text)
        }
        val field = t.loginField()
        // field[0] is the alpha and field[1] the vertical offset of the 64-unit-high box.
        rect.set(70f, Timeline.LOGIN_FIELD_TOP + field[1], 470f, Timeline.LOGIN_FIELD_TOP + 64f + field[1])
        fill.color = FIELD; fill.alpha = alpha255(field[0])
        canvas.drawRoundRect(rect, 16f, 16f, fill)
        text.textSize = 24f; text.color = HINT; text.alpha = alpha255(field[0])
        canvas.drawText("请输入手机号", Timeline.CX, rect.centerY() + 8f, text)

        val btn = t.loginButton()
        canvas.save()
        // The button scales about its own centre, since the 64-unit-high box's middle is 32 below
        // its top. The glow rectangle behind it extends 12 units beyond each side.
        canvas.scale(btn[1], btn[1], Timeline.CX, Timeline.LOGIN_BTN_TOP + 32f)
        rect.set(70f, Timeline.LOGIN_BTN_TOP, 470f, Timeline.LOGIN_BTN_TOP + 64f)
        fill.color = BUTTON; fill.alpha = alpha255(t.loginGlowAlpha())
        canvas.drawRoundRect(rect.left - 12f, rect.top - 12f, rect.right + 12f, rect.bottom + 12f, 28f, 28f, fill)
        fill.alpha = alpha255(btn[0])
        canvas.drawRoundRect(rect, 32f, 32f, fill)
        text.textSize = 28f; text.color = BUTTON_TEXT; text.alpha = alpha255(btn[0])
        canvas.drawText("登录", Timeline.CX, rect.centerY() + 10f, text)
        canvas.restore()
    }

    /** 无人机图形：机臂、机身、状态灯、四个转子（按 rotorAngle 与各自转向旋转）。 */
    private fun drone(canvas: Canvas, x: Float, y: Float, rotation: Float, sx: Float, sy: Float, alpha: Float) {
        // Skipping invisible drones also skips the save and restore.
        if (alpha <= 0f) return
        val a = alpha255(alpha)
        canvas.save()
        canvas.translate(x, y)
        canvas.rotate(rotation)
        canvas.scale(sx, sy)
        stroke.color = Color.WHITE; stroke.alpha = a; stroke.strokeWidth = Drone.ARM_W
        // One arm is drawn from the body centre to each rotor position.
        for (r in Drone.ROTORS) canvas.drawLine(0f, 0f, r[0], r[1], stroke)
        fill.color = Color.WHITE; fill.alpha = a
        canvas.drawCircle(0f, 0f, Drone.BODY_R, fill)
        fill.color = SPARK; fill.alpha = a
        for (k in 0 until 4) {
            // Status dots sit at 45°, 135°, 225° and 315° around the body.
            val ang = Math.toRadians(45.0 + 90.0 * k)
            canvas.drawCircle((Drone.STATUS_R * cos(ang)).toFloat(), (Drone.STATUS_R * sin(ang)).toFloat(), 1.5f, fill)
        }
        stroke.strokeWidth = Drone.ROTOR_STROKE
        fill.color = Color.WHITE; fill.alpha = a
        Drone.ROTORS.forEachIndexed { i, r ->
            canvas.drawCircle(r[0], r[1], Drone.ROTOR_R, stroke)
            for (blade in 0 until 2) {
                canvas.save()
                canvas.translate(r[0], r[1])
                // ROTOR_DIRS flips the spin per rotor. The two blades of each rotor are drawn 180°
                // apart.
                canvas.rotate(timeline.rotorAngle * Drone.ROTOR_DIRS[i] + 180f * blade)
                canvas.scale(Drone.BLADE_LEN / 12.6f, Drone.BLADE_W / 3f)
                canvas.drawPath(prop, fill)
                canvas.restore()
            }
        }
        canvas.restore()
    }

    private fun ray(canvas: Canvas, x: Float, y: Float, angle: Double, from: Float, to: Float, width: Float, color: Int, alpha: Float) {
        if (alpha <= 0f) return
        stroke.color = color; stroke.alpha = alpha255(alpha); stroke.strokeWidth = width
        // Draws along the angle from the distance `from` out to `to`. With angle 0, from 10 and to
        // 30, the line runs horizontally from x + 10 to x + 30.
        val c = cos(angle).toFloat(); val s = sin(angle).toFloat()
        canvas.drawLine(x + c * from, y + s * from, x + c * to, y + s * to, stroke)
    }

    private fun circle(canvas: Canvas, x: Float, y: Float, r: Float, color: Int, alpha: Float) {
        if (alpha <= 0f) return
        fill.color = color; fill.alpha = alpha255(alpha)
        canvas.drawCircle(x, y, r, fill)
    }

    private fun fillRect(canvas: Canvas, color: Int, alpha: Float) {
        if (alpha <= 0f) return
        fill.color = color; fill.alpha = alpha255(alpha)
        canvas.drawRect(0f, 0f, Timeline.DESIGN_W, Timeline.DESIGN_H, fill)
    }

    /**
     * Clamps first, then scales and truncates: 1.2 gives 255, 0.5 gives 127.
     */
    private fun alpha255(a: Float): Int = (a.coerceIn(0f, 1f) * 255f).toInt()

    companion object {
        const val REVEAL_MS = 300L
        private val DAWN = Color.rgb(0x12, 0x2B, 0x55)
        private val LOGIN_BG = Color.rgb(0x0E, 0x1E, 0x3C)
        private val GLOW = Color.rgb(0x7F, 0xC8, 0xFF)
        private val SPARK = Color.rgb(0xFF, 0xC5, 0x3D)
        private val FIELD = Color.rgb(0xF2, 0xF4, 0xF8)
        private val HINT = Color.rgb(0x70, 0x78, 0x88)
        private val BUTTON = Color.rgb(0xFF, 0xC5, 0x3D)
        private val BUTTON_TEXT = Color.rgb(0x1A, 0x1A, 0x1A)
        /** 粒子三色：金、白、天蓝。 */
        private val PARTICLE_COLORS = intArrayOf(SPARK, Color.WHITE, GLOW)
    }
}
