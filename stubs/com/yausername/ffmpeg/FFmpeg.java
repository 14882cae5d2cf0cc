// Stand-in for the youtubedl-android library's FFmpeg: yt-dlp uses Debian's ffmpeg on PATH, so
// there is nothing to unpack.
package com.yausername.ffmpeg;

import android.content.Context;

public class FFmpeg {
  private static final FFmpeg INSTANCE = new FFmpeg();

  public static FFmpeg getInstance() { return INSTANCE; }

  public void init(Context ctx) {}
}
