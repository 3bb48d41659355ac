package com.talvora.remote;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TalvoRaDisplay")
public class TalvoRaDisplayPlugin extends Plugin {

    /**
     * active is the requested fullscreen state; spotifyReturned and remoteLink hold links received
     * after launch until consumed.
     */
    private boolean active = false;
    private boolean spotifyReturned = false;
    private String remoteLink = null;

    private boolean isSpotifyReturn(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        return data != null
            && "talvora".equals(data.getScheme())
            && "spotify-return".equals(data.getHost())
            && (data.getPath() == null || data.getPath().isEmpty())
            && data.getQuery() == null
            && data.getFragment() == null;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        if (isSpotifyReturn(intent)) {
            spotifyReturned = true;
            // The true flag retains the event until a listener is registered, so a web app still
            // loading does not miss it.
            notifyListeners("spotifyReturn", new JSObject(), true);
        }
        if (isRemoteLink(intent)) {
            remoteLink = intent.getData().toString();
            JSObject payload = new JSObject();
            payload.put("url", remoteLink);
            notifyListeners("remoteLink", payload, true);
        }
    }

    @PluginMethod
    public void consumeSpotifyReturn(PluginCall call) {
        // Reports pending if a return arrived while running or the activity was launched by one;
        // both sources are cleared, so a second call reports false.
        boolean launchedByReturn = isSpotifyReturn(getActivity().getIntent());
        JSObject value = new JSObject();
        value.put("pending", spotifyReturned || launchedByReturn);
        spotifyReturned = false;
        if (launchedByReturn) {
            // Consume the launch intent so it is not reported again.
            getActivity().getIntent().setData(null);
        }
        call.resolve(value);
    }

    private boolean isRemoteLink(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !"talvora".equals(data.getScheme())
            || !"remote-link".equals(data.getHost())
            || data.getUserInfo() != null
            || data.getPort() != -1
            || data.getFragment() != null
            || (data.getPath() != null && !data.getPath().isEmpty())) return false;
        String handoff = data.getQueryParameter("handoff");
        String displayName = data.getQueryParameter("display");
        if (!"https://api.cast-host.example".equals(data.getQueryParameter("base"))
            || handoff == null || !handoff.matches("link_[a-f0-9]{48}")
            || displayName == null || displayName.isEmpty() || displayName.length() > 200) return false;
        for (String name : data.getQueryParameterNames()) {
            if (name.equals("base") || name.equals("handoff") || name.equals("display")) {
                if (data.getQueryParameters(name).size() != 1) return false;
            } else return false;
        }
        return true;
    }

    @PluginMethod
    public void consumeRemoteLink(PluginCall call) {
        Intent intent = getActivity().getIntent();
        boolean launchedByLink = isRemoteLink(intent);
        JSObject value = new JSObject();
        // A link delivered after launch takes precedence over the launch link; with neither, an
        // empty object resolves.
        if (remoteLink != null) value.put("url", remoteLink);
        else if (launchedByLink) value.put("url", intent.getData().toString());
        remoteLink = null;
        if (launchedByLink) intent.setData(null);
        call.resolve(value);
    }

    @PluginMethod
    public void openRemoteBrowser(PluginCall call) {
        String destination = call.getString("url");
        Uri web = destination == null ? null : Uri.parse(destination);
        if (web == null || !"https".equals(web.getScheme())
            || !"remote.cast-host.example".equals(web.getHost())
            || web.getUserInfo() != null || web.getPort() != -1
            || !"/".equals(web.getPath())
            || !"https://api.cast-host.example".equals(web.getQueryParameter("base"))
            || web.getQueryParameterNames().size() != 1
            || web.getQueryParameters("base").size() != 1
            || web.getEncodedFragment() == null) {
            call.reject("Invalid Web Remote link");
            return;
        }
        // The raw fragment becomes the rest of the app link's query, so it must hold exactly
        // handoff and display; for #handoff=link_…&display=Den the link ends
        // &handoff=link_…&display=Den, while an empty fragment fails isRemoteLink.
        Uri appLink = Uri.parse(
            "talvora://remote-link?base=https%3A%2F%2Fapi.cast-host.example&" + web.getEncodedFragment()
        );
        if (!isRemoteLink(new Intent(Intent.ACTION_VIEW, appLink))) {
            call.reject("Invalid phone link");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, web);
            // CATEGORY_BROWSABLE limits resolution to activities that declare they can be opened
            // from a browser link.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("No web browser is available");
        }
    }

    /**
     * Must run on the UI thread; while active it hides the system bars and keeps the screen on,
     * otherwise it restores both.
     */
    private void apply() {
        Window window = getActivity().getWindow();
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (active) {
            // A swipe reveals the system bars temporarily.
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            controller.hide(WindowInsetsCompat.Type.systemBars());
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars());
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @PluginMethod
    public void setFullscreen(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null active as false.
        boolean requested = Boolean.TRUE.equals(call.getBoolean("active", false));
        getActivity().runOnUiThread(() -> {
            active = requested;
            apply();
            JSObject value = new JSObject();
            value.put("active", active);
            call.resolve(value);
        });
    }

    @Override
    protected void handleOnResume() {
        if (active) {
            // Reapplies fullscreen on resume so the bars are hidden again after the activity
            // returns to the foreground.
            getActivity().runOnUiThread(this::apply);
        }
    }
}
