// Stand-in for the youtubedl-android library's request: yt-dlp's options, then the URL.
package com.yausername.youtubedl_android;

import java.util.ArrayList;
import java.util.List;

public class YoutubeDLRequest {
  final List<String> args = new ArrayList<>();
  private final String url;

  public YoutubeDLRequest(String url) { this.url = url; }

  public YoutubeDLRequest addOption(String option) { args.add(option); return this; }

  public YoutubeDLRequest addOption(String option, String argument) { args.add(option); args.add(argument); return this; }

  List<String> command() {
    List<String> c = new ArrayList<>(List.of("yt-dlp"));
    c.addAll(args);
    c.add(url);
    return c;
  }
}
