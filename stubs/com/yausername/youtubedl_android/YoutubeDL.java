// Stand-in for the youtubedl-android library, whose bundled Android builds of Python, yt-dlp and
// ffmpeg can't run on this host: each request runs Debian's yt-dlp (and its ffmpeg) from PATH.
package com.yausername.youtubedl_android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public class YoutubeDL {
  private static final YoutubeDL INSTANCE = new YoutubeDL();
  private static final Pattern PROGRESS = Pattern.compile("\\[download\\]\\s+([\\d.]+)%.*ETA ([\\d:]+)");
  private final Map<String, Process> processes = new ConcurrentHashMap<>();

  public static YoutubeDL getInstance() { return INSTANCE; }

  // The yt-dlp on PATH is used as it is: nothing to unpack.
  public void init(Context ctx) {}

  /**
   * Ignores the channel, runs yt-dlp -U from PATH and returns nothing. The library instead fetches
   * a yt-dlp release from the chosen channel and returns a status.
   */
  public void updateYoutubeDL(Context ctx, UpdateChannel channel) throws Exception {
    run(List.of("yt-dlp", "-U"), null, null);
  }

  public YoutubeDLResponse execute(YoutubeDLRequest request) throws Exception {
    return execute(request, null, null);
  }

  public YoutubeDLResponse execute(YoutubeDLRequest request, String processId,
      Function3<Float, Long, String, Unit> callback) throws Exception {
    List<String> cmd = request.command();
    // --print implies --quiet, which would hide the progress lines.
    if (callback != null) cmd.addAll(1, List.of("--progress", "--newline"));
    return new YoutubeDLResponse(run(cmd, processId, callback));
  }

  public boolean destroyProcessById(String id) {
    Process p = processes.remove(id);
    if (p == null) return false;
    p.descendants().forEach(ProcessHandle::destroy);
    p.destroy();
    return true;
  }

  private String run(List<String> cmd, String id, Function3<Float, Long, String, Unit> callback) throws Exception {
    Process p = new ProcessBuilder(cmd).start();
    if (id != null) processes.put(id, p);
    try {
      // Not the common pool, whose one thread another run may hold.
      CompletableFuture<String> err = new CompletableFuture<>();
      new Thread(() -> err.complete(read(p.getErrorStream(), null))).start();
      String out = read(p.getInputStream(), callback);
      int code = p.waitFor();
      // A failed run throws a plain Exception holding yt-dlp's stderr, or the exit code if stderr
      // is empty, where the library throws its YoutubeDLException.
      if (code != 0) {
        String e = err.get().trim();
        throw new Exception(e.isEmpty() ? "yt-dlp exited with " + code : e);
      }
      return out;
    } finally {
      if (id != null) processes.remove(id, p);
    }
  }

  private static String read(InputStream in, Function3<Float, Long, String, Unit> callback) {
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        sb.append(line).append('\n');
        Matcher m = PROGRESS.matcher(line);
        if (callback != null && m.find()) callback.invoke(Float.parseFloat(m.group(1)), seconds(m.group(2)), line);
      }
    } catch (Exception e) {
      sb.append(e);
    }
    return sb.toString();
  }

  private static long seconds(String eta) {
    long s = 0;
    for (String part : eta.split(":")) s = s * 60 + Long.parseLong(part);
    return s;
  }

  public static class UpdateChannel {
    public static final class STABLE extends UpdateChannel {
      public static final STABLE INSTANCE = new STABLE();
    }
  }
}
