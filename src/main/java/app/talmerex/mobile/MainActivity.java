package app.talmerex.mobile;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor bridge through which the web app reaches the YtDlp plugin.
 */
public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before the bridge is created in super.onCreate.
    registerPlugin(YtDlpPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
