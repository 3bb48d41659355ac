/*
 * Tests phone audio sharing end to end: startAudioCast through the bridge, a faked projection
 * consent, the service started from the intent the plugin hands to Android, and a DisplayServer on
 * loopback that receives the audio. A ShadowAudioRecord source fills every read with the current
 * sample byte and can be held by the stall latch. Tests read getStatus and error codes or messages
 * to check refusals, stops, network loss, projection end, a stalled upload and silence detection.
 * stop() ends any running service, releases a stall, drains the main looper and closes the server,
 * so each test starts from an idle phone.
 */
package com.talvora.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.talvora.stubs.DisplayServer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class PhoneAudioCastTest {
    private static final String PLUGIN = "PhoneAudioCast";
    private static final String TOKEN = "display-token";

    /**
     * The DisplayServer keeps what it receives under this folder; the streaming test reads
     * <session>.wav from it.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private DisplayServer display;
    private MainActivity activity;
    private ServiceController<PhoneAudioCastService> service;
    /**
     * Captured from the fake projection's start or registerCallback, so a test can end the
     * projection as Android would.
     */
    private IMediaProjectionCallback projectionCallback;
    /** What the captured playback holds: each sample byte, or a stall when the latch is set. */
    private volatile byte sample = 0x40;
    /**
     * Read on the thread that calls readInByteArray, hence volatile; set only by the
     * stalled-upload case.
     */
    private volatile CountDownLatch stall;

    @Before
    public void start() throws Exception {
        // The server accepts TOKEN; base() builds its URL from display.port().
        display = new DisplayServer(0, TOKEN, folder.getRoot());
        activity = Host.start().get();
        // With RECORD_AUDIO granted, a start goes straight to the consent request; the permission
        // case denies it later.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Each read waits while a stall latch is set, sleeps 5 ms, then fills the requested range
        // with sample and reports the full size. An interrupt returns 0 bytes.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                try {
                    CountDownLatch held = stall;
                    if (held != null) held.await();
                    Thread.sleep(5);
                } catch (InterruptedException error) {
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, sample);
                return size;
            }
        });
    }

    @After
    public void stop() throws Exception {
        PhoneAudioCastService.stopCurrent();
        // Releases a held reader so its thread can finish during teardown.
        if (stall != null) stall.countDown();
        // Runs the service teardown queued on the main looper before the source is cleared and the
        // server closed.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAudioRecord.clearSource();
        display.close();
    }

    private String base() {
        return "http://127.0.0.1:" + display.port();
    }

    private String target(String base, String token) throws Exception {
        return new JSONObject().put("apiBase", base).put("token", token).toString();
    }

    /** The consent result, carrying the system's projection binder as the consent screen does. */
    private Intent consent() {
        Binder binder = new Binder();
        // The proxy answers start and registerCallback by storing the callback, and stop by
        // calling onStop. canProjectAudio and isValid return true; any other method gets 0, false
        // or null by return type.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
            IMediaProjection.class.getClassLoader(), new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "asBinder": return binder;
                    case "start": case "registerCallback": projectionCallback = (IMediaProjectionCallback) args[0]; return null;
                    case "stop": if (projectionCallback != null) projectionCallback.onStop(); return null;
                    case "canProjectAudio": case "isValid": return true;
                    default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }
            });
        // Attached under the interface descriptor so the binder resolves locally to the proxy.
        binder.attachInterface(projection, "android.media.projection.IMediaProjection");
        Intent intent = new Intent();
        intent.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder);
        return intent;
    }

    /**
     * Sends startAudioCast, gives consent, starts the service from the intent the plugin handed to
     * Android and waits for the answer.
     */
    private JSONObject startCast(String options) throws Exception {
        // The order matters: settle so the consent activity is launched, answer it, then settle
        // again so the plugin has started the service.
        String id = Host.send(activity, PLUGIN, "startAudioCast", options);
        Host.settle(activity);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent());
        Host.settle(activity);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // Robolectric does not run a started service by itself, so the service is built from the
        // plugin's intent and given startId 1.
        service = Robolectric.buildService(PhoneAudioCastService.class, started).create().startCommand(0, 1);
        return Host.answer(activity, id);
    }

    private JSONObject status() throws Exception {
        return Host.call(activity, PLUGIN, "getStatus", "{}").getJSONObject("data");
    }

    private String sharedSession() throws Exception {
        JSONObject answer = startCast(target(base(), TOKEN));
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data").getString("id");
    }

    /** Waits until the main looper has run the service's teardown. */
    private void awaitStopped() throws Exception {
        // Up to 500 rounds of settle plus 10 ms before failing.
        for (int round = 0; round < 500 && PhoneAudioCastService.isRunning(); round++) {
            Host.settle(activity);
            Thread.sleep(10);
        }
        assertFalse(PhoneAudioCastService.isRunning());
    }

    private void awaitClosed(String session) throws Exception {
        for (int round = 0; round < 500 && display.isOpen(session); round++) Thread.sleep(10);
        assertFalse(display.isOpen(session));
    }

    private static String code(JSONObject answer) throws Exception {
        // Fails unless the answer is an error, then returns its code.
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void statusReportsAnIdlePhone() throws Exception {
        JSONObject supported = Host.call(activity, PLUGIN, "isSupported", "{}").getJSONObject("data");
        assertTrue(supported.getBoolean("supported"));
        JSONObject status = status();
        assertFalse(status.getBoolean("active"));
        assertFalse(status.getBoolean("silent"));
        assertFalse(status.getBoolean("unauthorized"));
        // An idle status has no session id.
        assertFalse(status.has("id"));
    }

    @Test
    public void sharingStreamsPlaybackToTheDisplay() throws Exception {
        JSONObject answer = startCast(target(base(), TOKEN));
        JSONObject data = answer.getJSONObject("data");
        assertEquals("active", data.getString("status"));
        String session = data.getString("id");
        assertTrue(display.isOpen(session));
        // The foreground notification's first action is Stop sharing.
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Stop sharing", notification.actions[0].title.toString());

        File wav = new File(folder.getRoot(), session + ".wav");
        // Waits until the file holds the 44-byte WAV header plus 19,200 data bytes, then checks
        // that the last of those bytes is the captured sample 0x40.
        for (int round = 0; round < 500 && wav.length() < 44 + 19_200; round++) Thread.sleep(10);
        byte[] audio = Files.readAllBytes(wav.toPath());
        assertEquals("RIFF", new String(audio, 0, 4));
        assertEquals(0x40, audio[44 + 19_199]);

        JSONObject status = status();
        assertTrue(status.getBoolean("active"));
        assertEquals(session, status.getString("id"));
    }

    @Test
    public void startRefusalsBeforeTheService() throws Exception {
        // Each target is refused with INVALID_TARGET: the ftp scheme, user info, a query, a
        // fragment, an empty token and a token containing a newline.
        String[] targets = {target("ftp://127.0.0.1", TOKEN), target("http://user@127.0.0.1", TOKEN),
            target(base() + "?q=1", TOKEN), target(base() + "#f", TOKEN), target(base(), ""), target(base(), "bad\ntoken")};
        for (String options : targets) {
            assertEquals(options, "INVALID_TARGET", code(Host.call(activity, PLUGIN, "startAudioCast", options)));
        }
        // None of these refusals launched the consent screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // The first start waits at consent, so a second is answered BUSY, and cancelling consent
        // answers the first CANCELLED.
        String waiting = Host.send(activity, PLUGIN, "startAudioCast", target(base(), TOKEN));
        assertEquals("BUSY", code(Host.call(activity, PLUGIN, "startAudioCast", target(base(), TOKEN))));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", code(Host.answer(activity, waiting)));

        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        String denied = Host.send(activity, PLUGIN, "startAudioCast", target(base(), TOKEN));
        Host.settle(activity);
        // With the permission denied, the plugin asks for it; the test answers that request as
        // denied, using its request code.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.RECORD_AUDIO},
            new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", code(Host.answer(activity, denied)));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void displayRefusalsMapToTheirMessages() throws Exception {
        // A wrong token gives UNAUTHORIZED. The service stops, and status keeps unauthorized with
        // the expired-connection message.
        JSONObject refused = startCast(target(base(), "other-token"));
        assertEquals("UNAUTHORIZED", code(refused));
        awaitStopped();
        JSONObject status = status();
        assertTrue(status.getBoolean("unauthorized"));
        assertEquals("Connection expired. Connect to your Display again.", status.getString("error"));

        // Nothing serves the cast routes under another path.
        JSONObject missing = startCast(target(base() + "/other", TOKEN));
        assertEquals("This TalvoRa server does not support phone audio yet. Update the home server first.",
            missing.getJSONObject("error").getString("message"));
        awaitStopped();
        // A missing route does not leave status unauthorized.
        assertFalse(status().getBoolean("unauthorized"));

        HttpServer answers = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Answers every request with the status code given by the first path segment and no body,
        // so /409/... returns 409.
        answers.createContext("/", exchange -> {
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().split("/")[1]), -1);
            exchange.close();
        });
        answers.start();
        try {
            String[][] cases = {
                {"409", "Phone audio is not supported on this Display. Your current music and pictures have been kept."},
                {"503", "The Display rejected phone audio sharing (HTTP 503)."},
            };
            for (String[] expected : cases) {
                String options = target("http://127.0.0.1:" + answers.getAddress().getPort() + "/" + expected[0], TOKEN);
                assertEquals(expected[1], startCast(options).getJSONObject("error").getString("message"));
                awaitStopped();
            }
        } finally {
            answers.stop(0);
        }
    }

    @Test
    public void stopEndsSharingAndCancelsAWaitingStart() throws Exception {
        String session = sharedSession();
        assertTrue(Host.call(activity, PLUGIN, "stopAudioCast", "{}").getBoolean("success"));
        awaitStopped();
        awaitClosed(session);
        assertFalse(status().getBoolean("active"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A stop sent while the start waits at consent answers it CANCELLED, and a consent given
        // afterwards starts no service.
        String waiting = Host.send(activity, PLUGIN, "startAudioCast", target(base(), TOKEN));
        Host.settle(activity);
        Host.call(activity, PLUGIN, "stopAudioCast", "{}");
        assertEquals("CANCELLED", code(Host.answer(activity, waiting)));
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, consent());
        Host.settle(activity);
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
    }

    @Test
    public void theNotificationsStopActionEndsSharing() throws Exception {
        String session = sharedSession();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // The stop action's saved intent is delivered to the running service as start command 2.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        awaitStopped();
        awaitClosed(session);
        assertFalse(status().getBoolean("active"));
    }

    @Test
    public void reconcileKeepsTheSameTargetAndStopsAnother() throws Exception {
        String session = sharedSession();
        // A trailing slash on the same base and token counts as the same target, so sharing stays
        // active; a different token stops it.
        Host.call(activity, PLUGIN, "reconcileTarget", target(base() + "/", TOKEN));
        Host.settle(activity);
        assertTrue(status().getBoolean("active"));

        Host.call(activity, PLUGIN, "reconcileTarget", target(base(), "another-token"));
        awaitStopped();
        awaitClosed(session);
        assertFalse(status().getBoolean("active"));
    }

    @Test
    public void networkLossProjectionEndAndAStalledUploadStopSharing() throws Exception {
        String[] messages = {"Network connection lost. Phone audio sharing stopped.", "Android stopped phone audio sharing.",
            "The Display stopped receiving phone audio. Check your network and try again."};
        // Each cause starts a fresh session and must end with its own message in status.
        for (int cause = 0; cause < messages.length; cause++) {
            String session = sharedSession();
            if (cause == 0) {
                ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
                // Every network callback registered with the shadow ConnectivityManager is told a
                // network was lost.
                for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
                    callback.onLost(ShadowNetwork.newInstance(1));
                }
            } else if (cause == 1) {
                projectionCallback.onStop();
            } else {
                // Nothing more is captured, so nothing is written for the watchdog's 15 s.
                stall = new CountDownLatch(1);
                // The 50 ms lets the reader block on the latch. The main looper is then moved 16
                // s, past the watchdog.
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
            }
            awaitStopped();
            awaitClosed(session);
            assertEquals(messages[cause], status().getString("error"));
        }
    }

    @Test
    public void silentAfterTenSecondsWithoutSignal() throws Exception {
        // A zero sample is silence; after 10 s on the main looper status reports silent, and once
        // 0x40 flows again it clears.
        sample = 0;
        sharedSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(status().getBoolean("silent"));
        sample = 0x40;
        Thread.sleep(50);
        assertFalse(status().getBoolean("silent"));
    }
}
