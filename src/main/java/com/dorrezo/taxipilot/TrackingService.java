/*
 * Started with a START intent, it shows a low-importance foreground notification and asks the GPS
 * provider for updates. Each fix is turned into JSON and posted to the server's /driver/location
 * path on a single background thread, in arrival order. The server address and token are read from
 * the shared preferences at every fix. onDestroy removes the updates and stops the sender.
 */
package com.dorrezo.taxipilot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/** Foreground service that sends the driver's GPS fixes to the taxi server while a shift runs. */
public class TrackingService extends Service implements LocationListener {

  private final ExecutorService sender = Executors.newSingleThreadExecutor();
  private final OkHttpClient client = new OkHttpClient();
  private LocationManager locations = null;

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null or foreign intent, or a second START while updates already run, changes nothing.
    if (intent == null || !"START".equals(intent.getAction()) || locations != null) return START_REDELIVER_INTENT;
    NotificationManager notifications = getSystemService(NotificationManager.class);
    notifications.createNotificationChannel(
        new NotificationChannel("shift", "الوردية", NotificationManager.IMPORTANCE_LOW));
    Notification notification = new Notification.Builder(this, "shift")
        .setSmallIcon(android.R.drawable.ic_menu_mylocation)
        .setContentTitle("🚕 TaxiPilot")
        .setContentText("الوردية جارية • يتم إرسال الموقع")
        .setOngoing(true).build();
    startForeground(1, notification);
    locations = getSystemService(LocationManager.class);
    // A fix every 5 seconds at most.
    locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 0, this);
    return START_REDELIVER_INTENT;
  }

  @Override public void onLocationChanged(Location fix) {
    // Read at every fix, so a token saved after the service started is used; with none stored, the
    // header carries only "Bearer ".
    String token = getSharedPreferences("taxipilot", MODE_PRIVATE).getString("token", "");
    String url = NativeRadio.server(this) + "/driver/location";
    // The network call must stay off the main thread.
    sender.execute(() -> {
      try {
        String body = new JSONObject().put("lat", fix.getLatitude()).put("lng", fix.getLongitude())
            .put("accuracy", fix.getAccuracy()).put("speed", fix.getSpeed()).put("time", fix.getTime())
            .toString();
        Request request = new Request.Builder().url(url).header("Authorization", "Bearer " + token)
            .post(RequestBody.create(body, MediaType.get("application/json"))).build();
        // Closing the response releases the connection; the body is never read.
        client.newCall(request).execute().close();
      } catch (Exception error) {
        // A failed send is only logged, and that fix is not retried.
        Log.w("TaxiPilotTracking", "Location not sent: " + error.getMessage());
      }
    });
  }

  @Override public void onDestroy() {
    if (locations != null) locations.removeUpdates(this);
    // Sends already queued may still run, but new work is refused.
    sender.shutdown();
    super.onDestroy();
  }

  /**
   * The service is only started, never bound.
   */
  @Override public IBinder onBind(Intent intent) { return null; }
}
