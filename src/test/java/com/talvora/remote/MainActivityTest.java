package com.talvora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsSecureWithThePluginsAnsweringThroughTheBridge() throws Exception {
        MainActivity activity = Host.start().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        for (String plugin : new String[] {"PhotoPicker", "TalvoRaDisplay", "PhoneAudioCast"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        JSONObject answer = Host.call(activity, "PhoneAudioCast", "isSupported", "{}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("supported"));
        assertEquals(false, Host.call(activity, "TalvoRaDisplay", "consumeSpotifyReturn", "{}")
            .getJSONObject("data").getBoolean("pending"));
    }
}
