package com.jalberia.app;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app under Robolectric as Android does (MainActivity created, started, resumed) and
 * prints its log lines. Not a test: the README's start command runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        MainActivity activity = Harness.launch(null);
        System.out.println("MainActivity started: bridge on " + activity.getBridge().getLocalServer().getBasePath() + " at " + activity.getBridge().getAppUrl()
                );
        System.out.println("SecurityGuard: toast \"" + ShadowToast.getTextOfLatestToast()
                + "\", finishing=" + activity.isFinishing());
    }
}
