// Stand-in for the youtubedl-android library's response: what yt-dlp printed to stdout.
package com.yausername.youtubedl_android;

/**
 * Only stdout here; the library's response also keeps stderr and the exit code.
 */
public class YoutubeDLResponse {
  private final String out;

  YoutubeDLResponse(String out) { this.out = out; }

  public String getOut() { return out; }
}
