/*
 * Boots MainActivity under Robolectric and drives the YtDlp plugin through the bridge's
 * androidBridge message handler. The Web shadow records each script the bridge evaluates in the
 * WebView. send posts messages as JSON strings and returns their callbackIds. await then idles the
 * main looper, scans newly recorded scripts for fromNative replies, and returns once each id has
 * answered. The run test reads a JSON array of calls from the calls system property and prints
 * every script produced while they ran.
 */
package app.talmerex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

// The start (see README): Robolectric's WebView runs no JavaScript, so this posts -Dcalls to the
// bridge as native-bridge.js would; the tests share it.
@RunWith(RobolectricTestRunner.class)
public class Start {
  private static final String REPLY = "window.Capacitor.fromNative(";

  // Keeps every script the bridge evaluates; Robolectric's own shadow keeps only the last.
  @Implements(WebView.class)
  public static class Web extends ShadowWebView {
    /**
     * The list is static and never cleared, so it spans every Start and every test; readers note
     * its size first and look only past it.
     */
    static final List<String> sent = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) { sent.add(script); }
  }

  final MainActivity activity;
  private final MessageHandler androidBridge;
  private int nextId = 0;

  /**
   * Before the bridge starts, gives Robolectric a WebView package to report, named and versioned
   * like Android System WebView.
   */
  public Start() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "120.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The bridge registers its message handler on the WebView as androidBridge. Taking it from the
    // shadow lets the tests call postMessage directly.
    Web web = Shadow.extract(activity.getBridge().getWebView());
    androidBridge = (MessageHandler) web.getJavascriptInterface("androidBridge");
  }

  @Test
  public void run() throws Exception {
    // Notes where this run's scripts begin, since sent also holds scripts from earlier runs.
    int from = Web.sent.size();
    // Each element of calls must be a full bridge message with its own callbackId, pluginId,
    // methodName and options.
    await(send(new JSONArray(System.getProperty("calls"))));
    for (String script : Web.sent.subList(from, Web.sent.size())) System.out.println(script);
  }

  // Posts a call to YtDlp and returns its callbackId.
  String send(String method, JSONObject options) throws Exception {
    // Ids t0, t1 and so on are unique only within one Start; await tells replies apart by them.
    JSONObject m = new JSONObject().put("callbackId", "t" + nextId++).put("pluginId", "YtDlp");
    // The set holds the single id of the one-message array.
    return send(new JSONArray().put(m.put("methodName", method).put("options", options))).iterator().next();
  }

  Set<String> send(JSONArray messages) throws Exception {
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < messages.length(); i++) {
      // A message without a string callbackId throws here, before it is posted. Duplicate ids
      // collapse into one entry, so await stops at the first reply for them.
      ids.add(messages.getJSONObject(i).getString("callbackId"));
      androidBridge.postMessage(messages.getString(i));
    }
    return ids;
  }

  // Idles the main looper until each of the calls has a reply; returns the replies and events sent
  // meanwhile, in order.
  List<JSONObject> await(Set<String> ids) throws Exception {
    List<JSONObject> replies = new ArrayList<>();
    Set<String> open = new HashSet<>(ids);
    // After two minutes the loop fails, naming the ids still waiting.
    long end = System.currentTimeMillis() + 120_000;
    // seen starts at the current size, so await never reads scripts evaluated before it began. The
    // 20 ms sleep between rounds gives background work time to post.
    for (int seen = Web.sent.size(); !open.isEmpty(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no reply to " + open);
      // Runs the queued main-thread tasks; this is where the bridge evaluates pending replies into
      // the WebView.
      shadowOf(Looper.getMainLooper()).idle();
      for (; seen < Web.sent.size(); seen++) {
        String s = Web.sent.get(seen);
        if (!s.startsWith(REPLY)) continue;
        // Strips the prefix and the last character. For example,
        // window.Capacitor.fromNative({...}) yields {...}. This requires the script to end right
        // at the closing parenthesis.
        JSONObject r = new JSONObject(s.substring(REPLY.length(), s.length() - 1));
        // Events arrive through fromNative too, so they are collected here as well. An event's
        // callbackId is that of its addListener call.
        replies.add(r);
        open.remove(r.getString("callbackId"));
      }
    }
    return replies;
  }
}
