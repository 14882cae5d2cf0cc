package app.talmerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YtDlpPluginTest {
  // The local site that the search stand-in reads (set in pom.xml); the tests serve it.
  private static final String SITE = System.getenv("YTDLP_SEARCH_SITE");
  private static Process site;

  @BeforeClass
  public static void serveSite() throws Exception {
    File dir = Files.createTempDirectory("site").toFile();
    for (String name : new String[] {"blue_song", "blue_moon", "red_sky"}) {
      new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=d=20", dir + "/" + name + ".mp3")
          .inheritIO().start().waitFor();
    }
    Files.writeString(new File(dir, "feed.xml").toPath(), feed("Blue songs", "blue_song", "blue_moon"));
    Files.writeString(new File(dir, "one.xml").toPath(), feed("Red", "red_sky"));
    String port = String.valueOf(URI.create(SITE).getPort());
    site = new ProcessBuilder("python3", "-m", "http.server", "-b", "127.0.0.1", port).directory(dir).start();
    for (int i = 0; ; i++) {
      try { new URL(SITE).openStream().close(); break; } catch (Exception e) { if (i > 100) throw e; Thread.sleep(100); }
    }
  }

  @AfterClass
  public static void stopSite() { site.destroy(); }

  private static String feed(String title, String... names) {
    StringBuilder items = new StringBuilder();
    for (String n : names) items.append("<item><title>").append(n).append("</title><enclosure url=\"" + SITE + n + ".mp3\"/></item>");
    return "<rss version=\"2.0\"><channel><title>" + title + "</title>" + items + "</channel></rss>";
  }

  // Posts one call and returns its reply.
  private static JSONObject call(Start app, String method, JSONObject options) throws Exception {
    List<JSONObject> replies = app.await(Set.of(app.send(method, options)));
    return replies.get(replies.size() - 1);
  }

  private static JSONObject resolve(Start app, String url) throws Exception {
    return call(app, "resolve", new JSONObject().put("url", url));
  }

  @Test
  public void startServesYtDlpAndRejectsEmptyInput() throws Exception {
    Start app = new Start();
    assertNotNull(app.activity.getBridge().getPlugin("YtDlp"));
    List<JSONObject> replies = app.await(Set.of(
        app.send("search", new JSONObject().put("query", " ")),
        app.send("resolve", new JSONObject()),
        app.send("acquire", new JSONObject().put("url", ""))));
    assertEquals(3, replies.size());
    for (JSONObject r : replies) {
      String wanted = r.getString("methodName").equals("search") ? "query is required" : "url is required";
      assertEquals(wanted, r.getJSONObject("error").getString("message"));
    }
  }

  @Test
  public void searchFindsTheSiteFilesNamedByTheQuery() throws Exception {
    Start app = new Start();
    JSONObject options = new JSONObject().put("query", "blue");
    JSONArray found = call(app, "search", options).getJSONObject("data").getJSONArray("candidates");
    assertEquals(2, found.length());
    for (int i = 0; i < 2; i++) {
      String name = i == 0 ? "blue_moon" : "blue_song";
      assertEquals(SITE + name + ".mp3", found.getJSONObject(i).getString("url"));
      assertEquals(name, found.getJSONObject(i).getString("title"));
    }
    options.put("limit", 1);
    assertEquals(1, call(app, "search", options).getJSONObject("data").getJSONArray("candidates").length());
  }

  @Test
  public void resolveTellsOneTrackFromAPlaylist() throws Exception {
    Start app = new Start();
    JSONObject single = resolve(app, SITE + "red_sky.mp3").getJSONObject("data");
    assertEquals("single", single.getString("kind"));
    JSONObject c = single.getJSONObject("candidate");
    assertEquals("red_sky", c.getString("id"));
    assertEquals(SITE + "red_sky.mp3", c.getString("url"));
    assertEquals("red_sky", c.getString("title"));

    JSONObject list = resolve(app, SITE + "feed.xml").getJSONObject("data");
    assertEquals("playlist", list.getString("kind"));
    assertEquals("Blue songs", list.getString("title"));
    assertEquals(2, list.getInt("count"));
    assertEquals(new JSONArray(List.of(SITE + "blue_song.mp3", SITE + "blue_moon.mp3")).toString(), list.getJSONArray("urls").toString());

    JSONObject one = resolve(app, SITE + "one.xml").getJSONObject("data");
    assertEquals("single", one.getString("kind"));
    assertEquals(SITE + "red_sky.mp3", one.getJSONObject("candidate").getString("url"));
    assertEquals("red_sky", one.getJSONObject("candidate").getString("title"));

    String error = resolve(app, SITE + "missing.mp3").getJSONObject("error").getString("message");
    assertTrue(error, error.startsWith("ERROR:") && error.contains("404"));
  }
}
