/*
 * Robolectric tests that drive the TalvoRaDisplay plugin through a MainActivity, passing each
 * plugin method its options as a JSON string and reading back a JSON answer with "success", "data"
 * and "error" fields. The fullscreen test checks the window's keep-screen-on flag and the
 * requested system bar visibility, including after a pause and resume. The Spotify-return and
 * remote-link tests deliver VIEW intents, at launch or through newIntent, and check that an
 * accepted one is held until a single consume call and is also delivered to a listener added after
 * it arrived. The browser tests check which web links are opened and the error message for each
 * refusal.
 */
package com.talvora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.WindowInsets;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TalvoRaDisplayPluginTest {
    private static final String PLUGIN = "TalvoRaDisplay";
    /**
     * "link_" followed by 48 lowercase hex characters, since the 16-character string is repeated 3
     * times; the strictness test makes it invalid by upper-casing it or by dropping one character
     * to leave 47.
     */
    private static final String HANDOFF = "link_" + "0123456789abcdef".repeat(3);
    /**
     * The base is percent-encoded and the display decodes to "Living Room"; each invalid case
     * below changes exactly one part of this link.
     */
    private static final String LINK =
        "talvora://remote-link?base=https%3A%2F%2Fapi.cast-host.example&handoff=" + HANDOFF + "&display=Living%20Room";
    /**
     * Here the base sits in the query while the handoff and display sit in the fragment, so the
     * browser tests can break the URL and the fragment separately.
     */
    private static final String WEB = "https://remote.cast-host.example/?base=https%3A%2F%2Fapi.cast-host.example#handoff="
        + HANDOFF + "&display=Living%20Room";

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Fails with the whole answer as its message unless the call succeeded, and returns an empty
     * object when there is no data object, so callers can test for an absent "url" with has().
     */
    private static JSONObject data(MainActivity activity, String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, PLUGIN, method, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.getJSONObject("data");
    }

    /**
     * The mirror of data(): it requires a failed answer and returns only error.message, which the
     * tests compare exactly.
     */
    private static String error(MainActivity activity, String method, String options) throws Exception {
        JSONObject answer = Host.call(activity, PLUGIN, method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Every system bar type must be requested visible; if only some bars are, the mask comparison
     * gives false.
     */
    private static boolean barsVisible(MainActivity activity) {
        int visible = activity.getWindow().getInsetsController().getRequestedVisibleTypes();
        return (visible & WindowInsets.Type.systemBars()) == WindowInsets.Type.systemBars();
    }

    @Test
    public void fullscreenHidesBarsKeepsScreenOnAndIsReappliedOnResume() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        assertTrue(data(activity, "setFullscreen", "{\"active\":true}").getBoolean("active"));
        assertTrue(keepsScreenOn(activity));
        assertFalse(barsVisible(activity));

        // Clearing the flag directly means the following assertion can only pass if resuming
        // applies it again from the plugin's fullscreen state.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.pause().resume();
        Host.settle(activity);
        assertTrue(keepsScreenOn(activity));

        // A missing value means leave fullscreen.
        assertFalse(data(activity, "setFullscreen", "{}").getBoolean("active"));
        assertFalse(keepsScreenOn(activity));
        assertTrue(barsVisible(activity));
    }

    @Test
    public void spotifyReturnFiresTheRetainedEventAndIsConsumedOnce() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // The return arrives before any listener exists, so the listener's successful answer shows
        // the event was kept for a late listener, and the consume calls show that firing it did
        // not clear the pending flag.
        controller.newIntent(view("talvora://spotify-return"));
        String listener = Host.send(activity, PLUGIN, "addListener", "{\"eventName\":\"spotifyReturn\"}");
        assertTrue(Host.answer(activity, listener).getBoolean("success"));
        assertTrue(data(activity, "consumeSpotifyReturn", "{}").getBoolean("pending"));
        assertFalse(data(activity, "consumeSpotifyReturn", "{}").getBoolean("pending"));

        // A path, query or fragment is not a return.
        for (String other : new String[] {"talvora://spotify-return/x", "talvora://spotify-return?a=1", "talvora://spotify-return#a"}) {
            controller.newIntent(view(other));
            assertFalse(other, data(activity, "consumeSpotifyReturn", "{}").getBoolean("pending"));
        }
    }

    @Test
    public void spotifyReturnAsTheLaunchIntentIsPendingOnce() throws Exception {
        Host.start();
        // A second activity is launched with the return URI as its starting intent instead of
        // receiving it through newIntent.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, view("talvora://spotify-return")).setup().get();
        assertTrue(data(activity, "consumeSpotifyReturn", "{}").getBoolean("pending"));
        assertFalse(data(activity, "consumeSpotifyReturn", "{}").getBoolean("pending"));
    }

    @Test
    public void remoteLinkFiresItsEventAndTheNewerLinkIsConsumedOnce() throws Exception {
        Host.start();
        // The first link arrives at launch and the Kitchen link through newIntent; both the
        // listener and the consume call see only the Kitchen one, so a newer link replaces a held
        // one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, view(LINK)).setup();
        MainActivity activity = controller.get();
        String newer = LINK.replace("Living%20Room", "Kitchen");
        controller.newIntent(view(newer));
        String listener = Host.send(activity, PLUGIN, "addListener", "{\"eventName\":\"remoteLink\"}");
        assertEquals(newer, Host.answer(activity, listener).getJSONObject("data").getString("url"));
        assertEquals(newer, data(activity, "consumeRemoteLink", "{}").getString("url"));
        assertFalse(data(activity, "consumeRemoteLink", "{}").has("url"));
    }

    @Test
    public void remoteLinkChecksAreStrict() throws Exception {
        ActivityController<MainActivity> controller = Host.start();
        MainActivity activity = controller.get();
        // In order: another base host, a repeated display, an unknown parameter, an upper-case
        // handoff, a 47-character handoff, an empty display, a 201-character display, a path, a
        // port, a fragment and another scheme.
        String[] invalid = {
            LINK.replace("api.cast-host.example", "api.other.example"),
            LINK + "&display=Again",
            LINK + "&extra=1",
            LINK.replace(HANDOFF, HANDOFF.toUpperCase()),
            LINK.replace(HANDOFF, HANDOFF.substring(1)),
            LINK.replace("Living%20Room", ""),
            LINK.replace("Living%20Room", "x".repeat(201)),
            LINK.replace("remote-link?", "remote-link/path?"),
            LINK.replace("remote-link?", "remote-link:99?"),
            LINK + "#fragment",
            LINK.replace("talvora://", "other://"),
        };
        for (String link : invalid) {
            controller.newIntent(view(link));
            assertFalse(link, data(activity, "consumeRemoteLink", "{}").has("url"));
        }
        // A 200-character display is accepted while 201 is refused, so 200 is the inclusive upper
        // limit.
        controller.newIntent(view(LINK.replace("Living%20Room", "x".repeat(200))));
        assertTrue(data(activity, "consumeRemoteLink", "{}").has("url"));
    }

    @Test
    public void openRemoteBrowserOpensABrowsableViewOfTheWebRemote() throws Exception {
        MainActivity activity = Host.start().get();
        assertTrue(Host.call(activity, PLUGIN, "openRemoteBrowser", new JSONObject().put("url", WEB).toString()).getBoolean("success"));
        // The started intent must be a VIEW of the unchanged URL carrying the BROWSABLE category.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(WEB, opened.getDataString());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void openRemoteBrowserRefusesOtherLinksAndAMissingBrowser() throws Exception {
        MainActivity activity = Host.start().get();
        // Starting an activity that nothing resolves now fails, as on a phone without a browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        // In order: another host, plain http, an extra path segment, an extra query parameter, and
        // no fragment at all.
        String[] webLinks = {
            WEB.replace("remote.cast-host.example", "remote.other.example"),
            WEB.replace("https://", "http://"),
            WEB.replace(".example/?", ".example/x?"),
            WEB.replace("?base=", "?extra=1&base="),
            WEB.substring(0, WEB.indexOf('#')),
        };
        for (String url : webLinks) {
            assertEquals(url, "Invalid Web Remote link", error(activity, "openRemoteBrowser", new JSONObject().put("url", url).toString()));
        }
        assertEquals("Invalid Web Remote link", error(activity, "openRemoteBrowser", "{}"));
        // An unknown fragment parameter gets a different message from a bad URL, so the fragment
        // is checked on its own after the rest of the link passes.
        assertEquals("Invalid phone link", error(activity, "openRemoteBrowser", new JSONObject().put("url", WEB + "&extra=1").toString()));
        // Only this fully valid link gets as far as starting an activity, which fails because
        // nothing resolves it.
        assertEquals("No web browser is available", error(activity, "openRemoteBrowser", new JSONObject().put("url", WEB).toString()));
        // No intent was recorded as started by any of the refused calls.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
