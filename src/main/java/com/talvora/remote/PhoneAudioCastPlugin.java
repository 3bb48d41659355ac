/*
 * Runs the multi-step start of phone audio sharing for the web app: target validation, the
 * RECORD_AUDIO permission, screen-capture consent, then a foreground PhoneAudioCastService launch
 * whose reply arrives through a main-looper ResultReceiver. The same PluginCall is carried through
 * every step, and pendingStart marks the single start in flight. Callbacks for any other call are
 * ignored, which is how stopAudioCast cancels a start midway.
 */
package com.talvora.remote;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "PhoneAudioCast",
    permissions = @Permission(
        strings = {Manifest.permission.RECORD_AUDIO},
        alias = "playbackAudio"
    )
)
public class PhoneAudioCastPlugin extends Plugin {
    // Start awaiting permission, consent or the service reply; null when idle.
    private PluginCall pendingStart;

    @PluginMethod
    public void isSupported(PluginCall call) {
        call.resolve(PhoneAudioCastService.status());
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(PhoneAudioCastService.status());
    }

    @PluginMethod
    public void reconcileTarget(PluginCall call) {
        // Passes the requested target to the service check and resolves without reporting whether
        // anything stopped.
        PhoneAudioCastService.stopIfDifferentTarget(call.getString("apiBase"), call.getString("token"));
        call.resolve();
    }

    @PluginMethod
    public void startAudioCast(PluginCall call) {
        // Android 10 is API 29 (Q); older devices are rejected before any prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("Phone audio sharing needs Android 10 or later.", "UNSUPPORTED");
            return;
        }
        // Validating first means a bad target fails as INVALID_TARGET, with the validator's
        // message, before the user sees a prompt.
        try {
            PhoneAudioCastService.validatedBase(call.getString("apiBase"));
            PhoneAudioCastService.validatedToken(call.getString("token"));
        } catch (IllegalArgumentException error) {
            call.reject(error.getMessage(), "INVALID_TARGET");
            return;
        }
        getActivity().runOnUiThread(() -> {
            // Runs on the UI thread like stopAudioCast, so this check and the assignment below do
            // not interleave with it; a second start while one is pending or the service runs is
            // rejected as BUSY.
            if (pendingStart != null || PhoneAudioCastService.isRunning()) {
                call.reject("Phone audio sharing is already starting or active.", "BUSY");
                return;
            }
            pendingStart = call;
            // With permission already granted, consent is requested directly; otherwise
            // playbackPermissionResult continues the flow.
            if (getPermissionState("playbackAudio") != PermissionState.GRANTED) {
                requestPermissionForAlias("playbackAudio", call, "playbackPermissionResult");
            } else {
                requestProjection(call);
            }
        });
    }

    @PermissionCallback
    private void playbackPermissionResult(PluginCall call) {
        // Drops results for a call no longer pending, such as one cancelled by stopAudioCast.
        if (call == null || pendingStart != call) return;
        if (getPermissionState("playbackAudio") != PermissionState.GRANTED) {
            pendingStart = null;
            call.reject(
                "Android audio permission was declined. Current music has been kept. " +
                "TalvoRa uses this permission only for app playback, never your microphone.",
                "PERMISSION_DENIED"
            );
            return;
        }
        requestProjection(call);
    }

    private void requestProjection(PluginCall call) {
        try {
            MediaProjectionManager manager = (MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // A missing manager joins the CONSENT_UNAVAILABLE path via the catch.
            if (manager == null) throw new IllegalStateException();
            startActivityForResult(call, manager.createScreenCaptureIntent(), "projectionResult");
        } catch (RuntimeException error) {
            pendingStart = null;
            call.reject("Android could not open playback sharing consent. Current music has been kept.", "CONSENT_UNAVAILABLE");
        }
    }

    @ActivityCallback
    private void projectionResult(PluginCall call, ActivityResult result) {
        if (call == null || pendingStart != call) return;
        // Consent counts only as RESULT_OK with a data Intent; both are forwarded to the service.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            pendingStart = null;
            call.reject("Phone audio sharing was cancelled. Current music has been kept.", "CANCELLED");
            return;
        }
        Intent service = new Intent(getContext(), PhoneAudioCastService.class);
        service.putExtra("apiBase", call.getString("apiBase"));
        service.putExtra("token", call.getString("token"));
        service.putExtra("consentCode", result.getResultCode());
        service.putExtra("consentData", result.getData());
        service.putExtra("requestGeneration", PhoneAudioCastService.authorizeStart());
        service.putExtra("result", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override protected void onReceiveResult(int code, Bundle data) {
                // Stale replies are dropped. OK resolves with the service's id; anything else
                // rejects with its error text or a default, coded UNAUTHORIZED if the unauthorized
                // flag is set, else CAPTURE_FAILED.
                if (pendingStart != call) return;
                pendingStart = null;
                if (code == Activity.RESULT_OK) {
                    JSObject value = new JSObject();
                    value.put("id", data.getString("id"));
                    value.put("status", "active");
                    call.resolve(value);
                } else {
                    call.reject(
                        data.getString("error", "Phone audio sharing could not start."),
                        data.getBoolean("unauthorized") ? "UNAUTHORIZED" : "CAPTURE_FAILED"
                    );
                }
            }
        });
        try {
            // If the service cannot be started, the pending call is cleared and rejected so a
            // retry is not refused as BUSY.
            getContext().startForegroundService(service);
        } catch (RuntimeException error) {
            pendingStart = null;
            call.reject("Android could not start playback sharing. Open TalvoRa and try again.", "CAPTURE_FAILED");
        }
    }

    @PluginMethod
    public void stopAudioCast(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Rejects any start still in flight as CANCELLED; with pendingStart cleared, its later
            // callbacks return early.
            if (pendingStart != null) {
                pendingStart.reject("Phone audio sharing was cancelled.", "CANCELLED");
                pendingStart = null;
            }
            PhoneAudioCastService.stopCurrent();
            call.resolve();
        });
    }
}
