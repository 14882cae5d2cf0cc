/*
 * Each time it is started, the service puts itself in the foreground with an ongoing,
 * low-importance notification on the downloads channel; it does no work of its own and offers no
 * binding.
 */
package app.talmerex.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

// Keeps the process in the foreground while YtDlpPlugin downloads; the plugin starts and stops it.
public class DownloadService extends Service {
  private static final String CHANNEL = "downloads";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Notification channels exist only from API 26. Creating a channel whose id already exists
    // only updates its name, so doing it on every start is harmless.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      getSystemService(NotificationManager.class).createNotificationChannel(
          new NotificationChannel(CHANNEL, "Downloads", NotificationManager.IMPORTANCE_LOW));
    }
    Notification n = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Downloading audio…")
        .setOngoing(true)
        .build();
    // Android 14+ requires the type the manifest declares.
    ServiceCompat.startForeground(this, 1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    // The system does not recreate the service after it kills the process.
    return START_NOT_STICKY;
  }

  /**
   * The service is start-only: binding returns null, so a bindService caller gets no connection.
   */
  @Override
  public IBinder onBind(Intent intent) { return null; }
}
