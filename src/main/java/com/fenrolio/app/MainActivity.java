package com.fenrolio.app;

import android.content.res.Configuration;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Capacitor shell activity that registers the app's native plugins.
 */
public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate() so the bridge sees them.
    registerPlugin(GoogleCastPlugin.class);

    registerPlugin(SocoShellPlugin.class);

    registerPlugin(SocoPlayerPlugin.class);

    super.onCreate(savedInstanceState);
  }

  /**
   * Notifies the web layer when Picture-in-Picture mode changes.
   */
  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    // getBridge() can return null, in which case the event is dropped. For example, entering PiP
    // sends {"inPip":true}, and leaving sends {"inPip":false}.
    if (getBridge() != null) {
      // Fire a "socoPipChanged" window event with a single boolean payload.
      getBridge().triggerWindowJSEvent("socoPipChanged", "{\"inPip\":" + isInPictureInPictureMode + "}");
    }
  }
}
