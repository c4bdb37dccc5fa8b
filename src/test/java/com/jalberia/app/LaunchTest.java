/*
 * Checks one plain launch through Harness.launch with a null intent: the bridge serves web assets
 * from the "public" base path, each plugin the web layer names is registered, and the security
 * guard shows its refusal toast and finishes the activity.
 */
package com.jalberia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchRegistersPluginsOnAssetsAndTheGuardRefuses() throws Exception {
        MainActivity a = Harness.launch(null);
        assertEquals("public", a.getBridge().getLocalServer().getBasePath());
        // These are the names the web layer passes to getPlugin, so a null here means that plugin
        // was never registered with the bridge.
        for (String name : new String[] {"Push", "Store", "Pay", "WxLogin", "AudioRecorder", "Location", "DutyWatch", "MiniProgram", "PdfViewer"}) {
            assertNotNull(name, a.getBridge().getPlugin(name));
        }
        assertEquals("安全环境校验失败，请使用官方未修改客户端", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }
}
