package com.talvora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.view.WindowManager;

import java.lang.reflect.Field;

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
        // FLAG_SECURE must be set on the window from launch.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        for (String plugin : new String[] {"PhotoPicker", "TalvoRaDisplay", "PhoneAudioCast"}) {
            assertNotNull(plugin, activity.getBridge().getPlugin(plugin));
        }
        JSONObject answer = Host.call(activity, "PhoneAudioCast", "isSupported", "{}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("data").getBoolean("supported"));

        // talvora:// links from a browser reach MainActivity.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("talvora://spotify-return")).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(link, 0).activityInfo.name);
    }

    @Test
    public void everyResourceOfRStandsAtItsId() throws Exception {
        Resources resources = Host.start().get().getResources();
        // For each nested R class and field, the entry name at that id, with dots turned into
        // underscores, must equal the field name. For example, an entry "a.b" matches field a_b.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                String name = resources.getResourceEntryName(field.getInt(null)).replace('.', '_');
                assertEquals(field.getName(), name);
            }
        }
    }
}
