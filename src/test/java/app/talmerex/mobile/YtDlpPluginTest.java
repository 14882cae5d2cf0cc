package app.talmerex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YtDlpPluginTest {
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
}
