/*
 * Exercises the YtDlp plugin end to end through Start. Class-wide setup renders three sine-wave
 * MP3s with ffmpeg and writes two RSS feeds. It then serves the folder with Python's http.server
 * on the port named in SITE. The tests cover: rejected empty input, search, resolve of tracks and
 * feeds, acquire with progress events and an optional multipart upload, cancel of a download that
 * a local server holds open, and the service's notification. Each test builds its own Start, so
 * each drives a fresh activity.
 */
package app.talmerex.mobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class YtDlpPluginTest {
  // The local site that the search stand-in reads (set in pom.xml); the tests serve it.
  private static final String SITE = System.getenv("YTDLP_SEARCH_SITE");
  private static Process site;

  @BeforeClass
  public static void serveSite() throws Exception {
    File dir = Files.createTempDirectory("site").toFile();
    // Each ffmpeg run is awaited, so all three files exist before the server starts.
    for (String name : new String[] {"blue_song", "blue_moon", "red_sky"}) {
      new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=20", dir + "/" + name + ".mp3")
          .inheritIO().start().waitFor();
    }
    // feed.xml lists blue_song then blue_moon, the order resolve must keep. one.xml holds a single
    // item.
    Files.writeString(new File(dir, "feed.xml").toPath(), feed("Blue songs", "blue_song", "blue_moon"));
    Files.writeString(new File(dir, "one.xml").toPath(), feed("Red", "red_sky"));
    // SITE must be the URL of the served folder, ending in a slash. Feeds and expected URLs are
    // built as SITE + name + ".mp3", and the server takes its port from SITE.
    String port = String.valueOf(URI.create(SITE).getPort());
    // -u keeps Python's output unbuffered, so the listening line can be read as soon as it is
    // printed. -b binds the server to loopback only.
    site = new ProcessBuilder("python3", "-u", "-m", "http.server", "-b", "127.0.0.1", port).directory(dir).start();
    // It says "Serving HTTP on …" once it listens.
    new BufferedReader(new InputStreamReader(site.getInputStream())).readLine();
  }

  @AfterClass
  public static void stopSite() { site.destroy(); }

  /**
   * Builds a minimal RSS 2.0 document: the channel title, then one item per name, titled with the
   * name and with an enclosure at SITE + name + ".mp3". For example, feed("Red", "red_sky") gives
   * one item whose url is SITE + "red_sky.mp3".
   */
  private static String feed(String title, String... names) {
    StringBuilder items = new StringBuilder();
    for (String n : names) items.append("<item><title>").append(n).append("</title><enclosure url=\"" + SITE + n + ".mp3\"/></item>");
    return "<rss version=\"2.0\"><channel><title>" + title + "</title>" + items + "</channel></rss>";
  }

  // Posts one call and returns its reply.
  private static JSONObject call(Start app, String method, JSONObject options) throws Exception {
    // Taking the last reply skips progress events that came first. This relies on the call's own
    // reply being the last script read in the round that closed it.
    List<JSONObject> replies = app.await(Set.of(app.send(method, options)));
    return replies.get(replies.size() - 1);
  }

  private static HttpServer server() throws Exception {
    // Port 0 asks the OS for a free port, read back later through getAddress; backlog 0 takes the
    // system default.
    return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
  }

  private static JSONObject resolve(Start app, String url) throws Exception {
    return call(app, "resolve", new JSONObject().put("url", url));
  }

  @Test
  public void startServesYtDlpAndRejectsEmptyInput() throws Exception {
    Start app = new Start();
    assertNotNull(app.activity.getBridge().getPlugin("YtDlp"));
    // All three calls are posted before any reply is awaited, and each must fail on its own: a
    // blank query, a missing url and an empty url.
    List<JSONObject> replies = app.await(Set.of(
        app.send("search", new JSONObject().put("query", " ")),
        app.send("resolve", new JSONObject()),
        app.send("acquire", new JSONObject().put("url", ""))));
    // Exactly three replies means no events or extra answers came back.
    assertEquals(3, replies.size());
    for (JSONObject r : replies) {
      // Each reply carries the methodName it answers, which picks the message expected for search.
      String wanted = r.getString("methodName").equals("search") ? "query is required" : "url is required";
      assertEquals(wanted, r.getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void searchFindsTheSiteFilesNamedByTheQuery() throws Exception {
    Start app = new Start();
    JSONObject options = new JSONObject().put("query", "blue");
    // Both blue files match and red_sky does not. The test expects them as blue_moon, then
    // blue_song.
    JSONArray found = call(app, "search", options).getJSONObject("data").getJSONArray("candidates");
    assertEquals(2, found.length());
    for (int i = 0; i < 2; i++) {
      String name = i == 0 ? "blue_moon" : "blue_song";
      assertEquals(SITE + name + ".mp3", found.getJSONObject(i).getString("url"));
      assertEquals(name, found.getJSONObject(i).getString("title"));
    }
    // The same query with limit 1 caps the candidates at one.
    options.put("limit", 1);
    assertEquals(1, call(app, "search", options).getJSONObject("data").getJSONArray("candidates").length());
  }

  @Test
  public void resolveTellsOneTrackFromAPlaylist() throws Exception {
    Start app = new Start();
    // A direct MP3 URL is a single track, and its id and title are the file name without its
    // extension.
    JSONObject single = resolve(app, SITE + "red_sky.mp3").getJSONObject("data");
    assertEquals("single", single.getString("kind"));
    JSONObject c = single.getJSONObject("candidate");
    assertEquals("red_sky", c.getString("id"));
    assertEquals(SITE + "red_sky.mp3", c.getString("url"));
    assertEquals("red_sky", c.getString("title"));

    // A two-item feed is a playlist. Its title comes from the channel, and urls keep item order.
    JSONObject list = resolve(app, SITE + "feed.xml").getJSONObject("data");
    assertEquals("playlist", list.getString("kind"));
    assertEquals("Blue songs", list.getString("title"));
    assertEquals(2, list.getInt("count"));
    assertEquals(new JSONArray(List.of(SITE + "blue_song.mp3", SITE + "blue_moon.mp3")).toString(), list.getJSONArray("urls").toString());

    // A one-item feed is reported as a single track, with its only enclosure as the candidate.
    JSONObject one = resolve(app, SITE + "one.xml").getJSONObject("data");
    assertEquals("single", one.getString("kind"));
    assertEquals(SITE + "red_sky.mp3", one.getJSONObject("candidate").getString("url"));

    // A 404 comes back as an error whose message carries yt-dlp's ERROR: prefix and the status.
    String error = resolve(app, SITE + "missing.mp3").getJSONObject("error").getString("message");
    assertTrue(error, error.startsWith("ERROR:") && error.contains("404"));
  }

  @Test
  public void acquireDownloadsOpusWithProgressInTheForeground() throws Exception {
    Start app = new Start();
    // The first progress event carries addListener's callbackId and closes it. So await waits for
    // at least one event as well as the acquire result.
    List<JSONObject> replies = app.await(Set.of(
        app.send("addListener", new JSONObject().put("eventName", "progress")),
        app.send("acquire", new JSONObject().put("url", SITE + "red_sky.mp3").put("jobId", "a"))));
    // Requires the first reply read to be a progress event, arriving before acquire's own reply.
    JSONObject event = replies.get(0).getJSONObject("data");
    assertEquals("a", event.getString("jobId"));
    assertTrue(event.getDouble("progress") > 0);
    JSONObject done = replies.get(replies.size() - 1).getJSONObject("data");
    File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    // The file lands in the app's external Downloads folder under ytdl, named by title with the
    // opus extension.
    File opus = new File(dir, "ytdl/red_sky.opus");
    assertEquals(opus.getPath(), done.getString("path"));
    assertTrue(opus.length() > 0);
    assertEquals("red_sky", done.getString("title"));
    assertEquals(0, done.getInt("durationSec"));
    // Without serverUrl, the result has no upload field.
    assertFalse(done.has("upload"));
    ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
    // The shadow records the service being started for the job and then stopped when the job ends.
    assertEquals(DownloadService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    assertEquals(DownloadService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
  }

  @Test
  public void acquireUploadsTheFileToTheServer() throws Exception {
    // Vectors, since the handler runs on the server's thread while the test thread reads them.
    List<String> bodies = new Vector<>();
    List<String> encodings = new Vector<>();
    HttpServer server = server();
    server.createContext("/api/upload", x -> {
      encodings.add(x.getRequestHeaders().getFirst("Transfer-Encoding"));
      bodies.add(new String(x.getRequestBody().readAllBytes(), ISO_8859_1));
      // Only the raw query token=ok is accepted, answering 201 stored; anything else gets 403
      // denied.
      boolean ok = x.getRequestURI().getRawQuery().equals("token=ok");
      byte[] answer = (ok ? "stored" : "denied").getBytes();
      x.sendResponseHeaders(ok ? 201 : 403, answer.length);
      x.getResponseBody().write(answer);
      x.close();
    });
    server.start();
    try {
      Start app = new Start();
      JSONObject options = new JSONObject().put("url", SITE + "blue_moon.mp3").put("jobId", "u")
          .put("serverUrl", "http://127.0.0.1:" + server.getAddress().getPort()).put("auth", "token=ok");
      JSONObject done = call(app, "acquire", options).getJSONObject("data");
      // The upload result is the status code and the body joined by one space.
      assertEquals("201 stored", done.getString("upload"));
      // Streamed, not buffered whole.
      assertEquals("chunked", encodings.get(0));
      String body = bodies.get(0);
      // Split on CRLF, lines[0] is the boundary line. lines[3] must be the metadata part's body,
      // so that part comes first with exactly one header line.
      String[] lines = body.split("\r\n");
      // artist is copied from the result, so any value passes. The other values, and the key
      // order, must match exactly.
      JSONObject meta = new JSONObject().put("title", "blue_moon").put("artist", done.get("artist")).put("album", "")
          .put("durationSec", 0).put("url", SITE + "blue_moon.mp3");
      assertEquals(meta.toString(), lines[3]);
      String file = new String(Files.readAllBytes(new File(done.getString("path")).toPath()), ISO_8859_1);
      // The file part must be last: its headers, then the file's bytes, read as ISO-8859-1 so each
      // byte maps to one char, then the closing boundary, lines[0] plus two dashes.
      assertTrue(body.endsWith("name=\"file\"; filename=\"blue_moon.opus\"\r\nContent-Type: audio/ogg\r\n\r\n"
          + file + "\r\n" + lines[0] + "--\r\n"));
      // With a bad token, acquire still returns data; only its upload field reports the denial.
      options.put("auth", "token=bad");
      assertEquals("403 denied", call(app, "acquire", options).getJSONObject("data").getString("upload"));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void cancelStopsTheRunningAcquire() throws Exception {
    // asked tells the test that the download has reached the server; release lets the handler
    // return at the end.
    CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
    HttpServer server = server();
    // Holds its answer until the test ends.
    server.createContext("/", x -> {
      asked.countDown();
      try { release.await(); } catch (InterruptedException ignored) {}
      x.close();
    });
    server.start();
    try {
      Start app = new Start();
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/held.mp3";
      String acquire = app.send("acquire", new JSONObject().put("url", url).put("jobId", "c"));
      // Cancel is sent only once the server holds the request, so it stops a download that is in
      // progress.
      assertTrue(asked.await(60, TimeUnit.SECONDS));
      long start = System.currentTimeMillis();
      // The acquire reply and two cancels are awaited together: one cancel for job c and one for
      // an unknown job.
      List<JSONObject> replies = app.await(Set.of(acquire,
          app.send("cancel", new JSONObject().put("jobId", "c")),
          app.send("cancel", new JSONObject().put("jobId", "unknown"))));
      // yt-dlp itself would give up only after its 20 s socket timeout.
      assertTrue(System.currentTimeMillis() - start < 10_000);
      assertEquals(3, replies.size());
      // success must be true exactly for the cancel replies, the unknown job included, and false
      // for the cancelled acquire.
      for (JSONObject r : replies) assertEquals(r.getString("methodName").equals("cancel"), r.getBoolean("success"));
      ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
      // Ending the job by cancel also stops the foreground service.
      assertEquals(DownloadService.class.getName(), shadow.getNextStoppedService().getComponent().getClassName());
    } finally {
      // Frees the held handler so the server can stop.
      release.countDown();
      server.stop(0);
    }
  }

  @Test
  public void downloadServiceGoesToTheForegroundWithItsNotification() {
    // Creates the service and starts it with flags 0 and start id 1.
    DownloadService service = Robolectric.buildService(DownloadService.class).create().startCommand(0, 1).get();
    Notification n = shadowOf(service).getLastForegroundNotification();
    // Masks the flags to check that the notification is ongoing.
    assertEquals(Notification.FLAG_ONGOING_EVENT, n.flags & Notification.FLAG_ONGOING_EVENT);
    // The notification's channel must exist, so onStartCommand created it before going to the
    // foreground.
    assertNotNull(service.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));
  }
}
