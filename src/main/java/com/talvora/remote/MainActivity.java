/*
 * Hosts the Capacitor web app in a window marked secure and registers the native plugins it calls.
 */
package com.talvora.remote;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;
import com.talvora.photopicker.PhotoPickerPlugin;

public class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        // Block screenshots and recents previews.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Plugins are registered before super.onCreate, which sets up the bridge that needs them.
        registerPlugin(PhotoPickerPlugin.class);
        registerPlugin(TalvoRaDisplayPlugin.class);
        registerPlugin(PhoneAudioCastPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
