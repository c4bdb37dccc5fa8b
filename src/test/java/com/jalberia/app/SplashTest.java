package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.FrameLayout;

import com.jalberia.app.anim.CubicBezier;
import com.jalberia.app.anim.Timeline;
import com.jalberia.app.fx.Particle;
import com.jalberia.app.util.Rng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashPlaysToTheEndOnceThenRevealsOnce() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SplashView splash = new SplashView(host);
        int[] done = {0};
        int[] revealed = {0};
        splash.setOnSplashDone(() -> { done[0]++; return Unit.INSTANCE; });
        splash.setOnRevealDone(() -> { revealed[0]++; return Unit.INSTANCE; });
        host.addContentView(splash, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Robolectric runs each frame 15 ms of clock after the last, so one idle plays the whole timeline.
        long start = SystemClock.uptimeMillis();
        ShadowLooper.idleMainLooper();
        assertEquals(1, done[0]);
        assertTrue(SystemClock.uptimeMillis() - start >= Timeline.LOGIN_END);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, done[0]);

        splash.startReveal();
        splash.startReveal();
        ShadowLooper.idleMainLooper(SplashView.REVEAL_MS + 100, TimeUnit.MILLISECONDS);
        assertEquals(1, revealed[0]);
        assertEquals(0f, splash.getAlpha(), 0f);
    }

    private static float[] particlesAfter(long seed, int frames) {
        Timeline t = new Timeline(seed);
        for (int i = 0; i < frames; i++) t.step(16f);
        float[] xy = new float[Timeline.N_PARTICLES * 2];
        for (int i = 0; i < Timeline.N_PARTICLES; i++) {
            xy[i * 2] = t.getParticles()[i].getX();
            xy[i * 2 + 1] = t.getParticles()[i].getY();
        }
        return xy;
    }

    @Test
    public void theSameSeedGivesTheSameParticles() {
        float[] a = particlesAfter(7L, 120);
        assertEquals(0, java.util.Arrays.compare(a, particlesAfter(7L, 120)));
        assertNotEquals(0, java.util.Arrays.compare(a, particlesAfter(8L, 120)));
    }

    @Test
    public void cubicBezierHitsItsEndpointsClampsAndOvershoots() {
        CubicBezier back = CubicBezier.Companion.getEASE_OUT_BACK();
        assertEquals(0f, back.getInterpolation(0f), 1e-6f);
        assertEquals(1f, back.getInterpolation(1f), 1e-6f);
        assertEquals(0f, back.getInterpolation(-0.2f), 1e-6f);
        assertEquals(1f, back.getInterpolation(1.3f), 1e-6f);
        float peak = 0f;
        for (int i = 1; i < 100; i++) peak = Math.max(peak, back.getInterpolation(i / 100f));
        assertTrue(peak > 1.05f);
        CubicBezier both = CubicBezier.Companion.getEASE_BOTH();
        assertEquals(0.5f, both.getInterpolation(0.5f), 1e-4f);
    }

    @Test
    public void aHomingParticleSnapsOnArrivalThenTwinklesToHalf() {
        Particle p = new Particle();
        p.reset(new Rng(1L), true, 0.0);
        p.setVx(0f);
        p.setVy(0f);
        p.setTarget(p.getX() + 4f, p.getY());
        p.step(0.001f);
        assertEquals(p.getTx(), p.getX(), 0f);
        assertEquals(1f, p.getAlpha(), 0f);
        assertEquals(0f, p.getTwinkleT(), 0f);
        p.step(0.04f);
        assertEquals(0.75f, p.getAlpha(), 1e-4f);
        p.step(0.1f);
        assertEquals(0.5f, p.getAlpha(), 1e-6f);

        Particle far = new Particle();
        far.reset(new Rng(1L), true, 0.0);
        far.setTarget(far.getX() + 300f, far.getY());
        far.step(0.016f);
        assertEquals(0.7f, far.getAlpha(), 1e-6f);
        assertTrue(far.getTwinkleT() < 0f);
    }

    @Test
    public void hitStopFreezesRotorAndParticles() {
        Timeline t = new Timeline(3L);
        while (t.getNowMs() < Timeline.T3_END) t.step(10f);
        t.skipTo(Timeline.T4_END - 1f);
        float rotor = t.getRotorAngle();
        float x = t.getParticles()[0].getX();
        assertTrue(t.hitStop());
        t.step(0.5f);
        assertEquals(rotor, t.getRotorAngle(), 0f);
        assertEquals(x, t.getParticles()[0].getX(), 0f);
        t.step(10f);
        assertTrue(t.getRotorAngle() > rotor);
    }
}
