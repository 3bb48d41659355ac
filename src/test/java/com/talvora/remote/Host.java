package com.talvora.remote;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.audiopolicy.AudioPolicy;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The parts of Android that Robolectric lacks, and the web layer's side of the bridge: calls go in
 * through the androidBridge interface and answers are read from the scripts the bridge evaluates.
 */
public final class Host {
    private static int callbacks;

    private Host() {
    }

    /** Records every script, since answers and events can arrive between two reads. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) {
                scripts.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }

    /** A WebView provider would supply this; the bridge only sets a client on it. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        public static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    /** The audio service accepts the playback-capture policy that AudioRecord.Builder registers. */
    @Implements(AudioManager.class)
    public static class AudioPolicies extends ShadowAudioManager {
        @Implementation
        protected static int registerAudioPolicyStatic(AudioPolicy policy) {
            policy.setRegistration("test-policy");
            return AudioManager.SUCCESS;
        }
    }

    public static ActivityController<MainActivity> start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        synchronized (RecordingWebView.scripts) {
            RecordingWebView.scripts.clear();
        }
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends a call as the web layer does and returns its callback id. */
    public static String send(MainActivity activity, String plugin, String method, String options) throws Exception {
        String id = "cb" + (++callbacks);
        JSONObject message = new JSONObject()
            .put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options));
        WebView webView = activity.getBridge().getWebView();
        RecordingWebView shadow = Shadow.extract(webView);
        ((MessageHandler) shadow.getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /** Sends a call and waits for its answer. */
    public static JSONObject call(MainActivity activity, String plugin, String method, String options) throws Exception {
        return answer(activity, send(activity, plugin, method, options));
    }

    /** Waits for the latest answer to a callback id: {success, data} or {success, error}. */
    public static JSONObject answer(MainActivity activity, String id) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int round = 0; round < 500; round++) {
            settle(activity);
            synchronized (RecordingWebView.scripts) {
                for (int i = RecordingWebView.scripts.size() - 1; i >= 0; i--) {
                    String script = RecordingWebView.scripts.get(i);
                    if (!script.startsWith(prefix)) continue;
                    JSONObject data = new JSONObject(script.substring(prefix.length(), script.length() - 1));
                    if (id.equals(data.getString("callbackId"))) return data;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer to " + id);
    }

    /** Lets the bridge thread and the main looper run what they have queued. */
    public static void settle(MainActivity activity) throws Exception {
        for (int round = 0; round < 3; round++) {
            CountDownLatch latch = new CountDownLatch(1);
            activity.getBridge().execute(latch::countDown);
            latch.await(5, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
