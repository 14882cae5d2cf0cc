/*
 * Connects JavaScript calls to a yt-dlp and ffmpeg runtime on Android: searching, inspecting a
 * URL, downloading a track as opus audio with an optional multipart upload, and cancelling a
 * download by job id. Each blocking call runs on its own new thread, which first calls ensureInit
 * to set up both libraries once per process and try a yt-dlp update. Results go back through
 * resolve or reject on the PluginCall, and download progress is pushed to listeners as "progress"
 * events. A static counter shared by all downloads starts the download service for the first one
 * and stops it after the last one ends.
 */
package app.talmerex.mobile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "YtDlp")
public class YtDlpPlugin extends Plugin {
  /**
   * Set only after both inits return, so an init that throws leaves it false and the next call
   * retries; a failed update still lets it become true.
   */
  private static boolean initialized = false;
  /**
   * Static and synchronized, so concurrent first calls wait here while the first one runs init and
   * the network update, and later callers return at once.
   */
  private static synchronized void ensureInit(Context ctx) throws Exception {
    if (initialized) return;
    YoutubeDL.getInstance().init(ctx);
    FFmpeg.getInstance().init(ctx);
    try {
      Log.i("YtDlp", "updating yt-dlp to latest…");
      // Any Throwable from the update is caught and logged, so the yt-dlp already bundled with the
      // app stays in use.
      YoutubeDL.getInstance().updateYoutubeDL(ctx, YoutubeDL.UpdateChannel.STABLE.INSTANCE);
      Log.i("YtDlp", "yt-dlp update done");
    } catch (Throwable e) {
      Log.w("YtDlp", "yt-dlp update failed, using bundled: " + e.getMessage());
    }
    initialized = true;
  }

  @PluginMethod
  public void search(PluginCall call) {
    final String query = call.getString("query");
    // With the default limit of 12 and the query "foo", the request target built below is
    // "ytsearch12:foo".
    final int limit = call.getInt("limit", 12);
    if (query == null || query.trim().isEmpty()) {
      call.reject("query is required");
      return;
    }
    new Thread(() -> {
      try {
        Context ctx = getContext().getApplicationContext();
        ensureInit(ctx);
        YoutubeDLRequest req = new YoutubeDLRequest("ytsearch" + limit + ":" + query);
        // -J prints a single JSON document on stdout, and --flat-playlist lists the entries
        // without resolving each video.
        req.addOption("-J");
        req.addOption("--flat-playlist");
        YoutubeDLResponse res = YoutubeDL.getInstance().execute(req);
        // The whole of stdout must parse as one JSON object; if it does not, the JSONException
        // reaches the catch and the call is rejected.
        JSONObject info = new JSONObject(res.getOut());
        JSONArray entries = info.optJSONArray("entries");
        JSONArray out = new JSONArray();
        if (entries != null) {
          for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e != null) out.put(toCandidate(e));
          }
        }
        JSObject ret = new JSObject();
        ret.put("candidates", out);
        call.resolve(ret);
      } catch (Throwable e) {
        Log.e("YtDlp", "search FAILED", e);
        // Uses the exception's toString when it has no message, so the rejection text is never
        // null.
        call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }).start();
  }

  @PluginMethod
  // Inspect a pasted URL: a single video (or a one-entry playlist) resolves to one candidate;
  // a playlist resolves to its list of track URLs.
  public void resolve(PluginCall call) {
    final String url = call.getString("url");
    if (url == null || url.trim().isEmpty()) { call.reject("url is required"); return; }
    new Thread(() -> {
      try {
        Context ctx = getContext().getApplicationContext();
        ensureInit(ctx);
        YoutubeDLRequest req = new YoutubeDLRequest(url);
        req.addOption("-J");
        req.addOption("--flat-playlist");
        YoutubeDLResponse res = YoutubeDL.getInstance().execute(req);
        JSONObject info = new JSONObject(res.getOut());
        JSObject ret = new JSObject();
        // Any result whose _type is not "playlist", including one with no _type, is returned as a
        // single candidate.
        if (!"playlist".equals(info.optString("_type"))) {
          ret.put("kind", "single");
          ret.put("candidate", toCandidate(info));
          call.resolve(ret);
          return;
        }
        JSONArray entries = info.optJSONArray("entries");
        JSONArray urls = new JSONArray();
        JSONObject single = null;
        if (entries != null) {
          for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            if (e == null) continue;
            String u = entryUrl(e);
            // Entries with neither a URL nor an id are dropped; single ends up holding the last
            // entry that gave a URL.
            if (!u.isEmpty()) { urls.put(u); single = e; }
          }
        }
        // A playlist with exactly one usable URL is reported as a single candidate, built from the
        // entry that gave the URL.
        if (urls.length() == 1) {
          ret.put("kind", "single");
          ret.put("candidate", toCandidate(single));
        } else {
          ret.put("kind", "playlist");
          ret.put("title", info.optString("title", "playlist"));
          ret.put("count", urls.length());
          ret.put("urls", urls);
        }
        call.resolve(ret);
      } catch (Throwable e) {
        Log.e("YtDlp", "resolve FAILED", e);
        call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
      }
    }).start();
  }

  private static String entryUrl(JSONObject e) {
    String u = e.optString("webpage_url", e.optString("url", ""));
    String id = e.optString("id", "");
    if (u.isEmpty() && !id.isEmpty()) u = "https://www.youtube.com/watch?v=" + id;
    return u;
  }

  /**
   * Maps one yt-dlp entry to the candidate shape the JavaScript side reads. The id falls back to
   * the entry URL. The artist is the channel or uploader with a trailing " - Topic" removed, so
   * "Foo - Topic" becomes "Foo". A duration of 212.6 becomes durationSec 213. The artist,
   * durationSec and thumbnail keys are left out when they are empty or zero.
   */
  private static JSONObject toCandidate(JSONObject e) throws JSONException {
    String id = e.optString("id", "");
    String chan = e.optString("channel", e.optString("uploader", ""));
    String artist = chan.replaceAll(" - Topic$", "").trim();
    JSONObject c = new JSONObject();
    c.put("source", "youtube");
    c.put("id", id.isEmpty() ? entryUrl(e) : id);
    c.put("url", entryUrl(e));
    c.put("title", e.optString("title", ""));
    if (!artist.isEmpty()) c.put("artist", artist);
    double dur = e.optDouble("duration", 0);
    if (dur > 0) c.put("durationSec", (int) Math.round(dur));
    JSONArray thumbs = e.optJSONArray("thumbnails");
    if (thumbs != null && thumbs.length() > 0) {
      // Takes the last thumbnail in the list and relies on the list's order.
      JSONObject last = thumbs.optJSONObject(thumbs.length() - 1);
      if (last != null && !last.optString("url", "").isEmpty()) c.put("thumbnail", last.optString("url"));
    }
    return c;
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    final String jobId = call.getString("jobId");
    if (jobId != null && !jobId.isEmpty()) {
      // Stops the process that acquire registered under this jobId; errors, such as an unknown id,
      // are swallowed, and the call resolves in every case.
      try { YoutubeDL.getInstance().destroyProcessById(jobId); } catch (Throwable ignored) {}
    }
    call.resolve();
  }

  @PluginMethod
  public void acquire(PluginCall call) {
    final String url = call.getString("url");
    // Calls that leave out jobId all share "dl", so cancel cannot tell those downloads apart.
    final String jobId = call.getString("jobId", "dl");
    final String serverUrl = call.getString("serverUrl"); // optional: upload target
    final String auth = call.getString("auth");
    if (url == null || url.isEmpty()) { call.reject("url is required"); return; }
    // The permission request runs on the UI thread and is not awaited, so the download starts
    // whether or not it is granted.
    maybeRequestNotifPermission();
    new Thread(() -> {
      // Placed before the try, with the matching stop in finally, so every increment of the
      // counter is paired with a decrement.
      startForegroundWork();
      try {
        Log.i("YtDlp", "acquire start: " + url);
        Context ctx = getContext().getApplicationContext();
        ensureInit(ctx);
        File outDir = new File(ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ytdl");
        //noinspection ResultOfMethodCallIgnored
        outDir.mkdirs();

        YoutubeDLRequest req = new YoutubeDLRequest(url);
        // Selects the best audio-only format, extracts it with ffmpeg and converts it to opus;
        // --no-playlist fetches only the video even when the URL also names a list.
        req.addOption("-f", "bestaudio");
        req.addOption("-x");
        req.addOption("--audio-format", "opus");
        req.addOption("--no-playlist");
        // Names the file by video id, for example ytdl/abc.opus.
        req.addOption("-o", outDir.getAbsolutePath() + "/%(id)s.%(ext)s");
        // The four after_move prints come out after the final file is in place, in the order
        // title, uploader, duration, filepath, and the parsing below reads them from the end of
        // the output.
        req.addOption("--print", "after_move:%(title)s");
        req.addOption("--print", "after_move:%(uploader)s");
        req.addOption("--print", "after_move:%(duration)s");
        req.addOption("--print", "after_move:filepath");

        // Passing jobId registers the process so cancel can stop it; each progress line is
        // forwarded as a "progress" event.
        YoutubeDLResponse res = YoutubeDL.getInstance().execute(req, jobId, (p, eta, line) -> {
          JSObject ev = new JSObject();
          ev.put("jobId", jobId); ev.put("progress", p); ev.put("eta", eta); ev.put("line", line);
          notifyListeners("progress", ev);
          return Unit.INSTANCE;
        });

        String outStr = res.getOut() == null ? "" : res.getOut().trim();
        ArrayList<String> ls = new ArrayList<>();
        for (String l : outStr.split("\\r?\\n")) if (!l.trim().isEmpty()) ls.add(l.trim());
        int n = ls.size();
        // Output ending in "Song", "Bar - Topic", "212.6" and a file path gives title Song, artist
        // Bar and durationSec 213. With fewer than four lines, only the path is taken, from the
        // last line.
        String title = n >= 4 ? ls.get(n - 4) : "";
        String uploader = n >= 4 ? ls.get(n - 3) : "";
        String dur = n >= 4 ? ls.get(n - 2) : "0";
        String path = n >= 1 ? ls.get(n - 1) : "";
        String artist = uploader.replaceAll(" - Topic$", "").trim();
        // A duration that is not a number, such as "NA", fails to parse, and durationSec stays 0.
        int durationSec = 0; try { durationSec = (int) Math.round(Double.parseDouble(dur)); } catch (Exception ignored) {}
        Log.i("YtDlp", "DONE path=" + path + " title=" + title + " artist=" + artist + " dur=" + durationSec);

        JSObject ret = new JSObject();
        ret.put("path", path); ret.put("title", title); ret.put("artist", artist);
        ret.put("durationSec", durationSec); ret.put("out", outStr);

        // Optional: upload in the same native op, while the foreground service is still running.
        if (serverUrl != null && !serverUrl.isEmpty() && auth != null && !auth.isEmpty() && !path.isEmpty()) {
          JSObject meta = new JSObject();
          // The album is always sent as an empty string.
          meta.put("title", title); meta.put("artist", artist); meta.put("album", "");
          meta.put("durationSec", durationSec); meta.put("url", url);
          Log.i("YtDlp", "uploading to " + serverUrl + "/api/upload");
          String up = uploadToServer(serverUrl, auth, path, meta.toString());
          Log.i("YtDlp", "upload result: " + up);
          ret.put("upload", up);
        }
        call.resolve(ret);
      } catch (Throwable e) {
        Log.e("YtDlp", "acquire FAILED", e);
        call.reject(e.getMessage() == null ? e.toString() : e.getMessage());
      } finally {
        stopForegroundWork();
      }
    }).start();
  }

  // Keep a foreground service running while any acquire is in flight.
  private static final AtomicInteger active = new AtomicInteger(0);

  private synchronized void startForegroundWork() {
    // The counter is static and shared, so two overlapping downloads raise it to 2 and the service
    // is started only once.
    if (active.getAndIncrement() == 0) {
      Context ctx = getContext().getApplicationContext();
      ContextCompat.startForegroundService(ctx, new Intent(ctx, DownloadService.class));
    }
  }

  private synchronized void stopForegroundWork() {
    // The service stops when the count reaches zero; resetting to 0 keeps a surplus decrement from
    // leaving it negative.
    if (active.decrementAndGet() <= 0) {
      active.set(0);
      Context ctx = getContext().getApplicationContext();
      ctx.stopService(new Intent(ctx, DownloadService.class));
    }
  }

  // Android 13+ blocks notifications until the user grants POST_NOTIFICATIONS at runtime.
  private void maybeRequestNotifPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && getActivity() != null) {
      if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
        getActivity().runOnUiThread(() ->
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0));
      }
    }
  }

  // Stream-upload the audio file (multipart) so it never loads whole into memory.
  private static String uploadToServer(String serverUrl, String auth, String path, String metaJson) throws Exception {
    File f = new File(path);
    String boundary = "----tb" + System.currentTimeMillis();
    URL u = new URL(serverUrl + "/api/upload?" + auth);
    HttpURLConnection conn = (HttpURLConnection) u.openConnection();
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    // A chunk length of 0 selects the default chunk size, so no Content-Length has to be known in
    // advance.
    conn.setChunkedStreamingMode(0);
    conn.setConnectTimeout(30000);
    conn.setReadTimeout(120000);
    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    try (OutputStream os = conn.getOutputStream()) {
      os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
      os.write("Content-Disposition: form-data; name=\"meta\"\r\n\r\n".getBytes("UTF-8"));
      os.write((metaJson + "\r\n").getBytes("UTF-8"));
      os.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
      os.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + f.getName() + "\"\r\n").getBytes("UTF-8"));
      os.write("Content-Type: audio/ogg\r\n\r\n".getBytes("UTF-8"));
      try (FileInputStream fis = new FileInputStream(f)) {
        byte[] buf = new byte[8192]; int r;
        while ((r = fis.read(buf)) != -1) os.write(buf, 0, r);
      }
      os.write("\r\n".getBytes("UTF-8"));
      os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
    }
    // Reading the response code after the output stream closes is what completes the request.
    int code = conn.getResponseCode();
    // A status of 400 or above reads the error stream, which may be null, and the check below
    // allows for that.
    try (InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream()) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      if (is != null) { byte[] buf = new byte[4096]; int r; while ((r = is.read(buf)) != -1) bos.write(buf, 0, r); }
      return code + " " + bos.toString("UTF-8");
    } finally {
      conn.disconnect();
    }
  }
}
