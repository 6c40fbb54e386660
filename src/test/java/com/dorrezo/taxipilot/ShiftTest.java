/*
 * Runs a whole shift against a local MockWebServer. Each test first rewrites the stored "server"
 * address so NativeRadio and TrackingService reach it. acceptRadio queues a WebSocket upgrade
 * whose server-side listener hands the socket, received binary frames and close codes to blocking
 * queues. Tests poll those queues with timeouts from the test thread, while awaitJs idles the main
 * looper for events sent to the page. Each enqueued response answers exactly one request, so a
 * test enqueues one for every connection or post it expects.
 */
package com.dorrezo.taxipilot;

import static com.dorrezo.taxipilot.MainActivityTest.awaitJs;
import static com.dorrezo.taxipilot.MainActivityTest.bridge;
import static com.dorrezo.taxipilot.MainActivityTest.grant;
import static com.dorrezo.taxipilot.MainActivityTest.launch;
import static com.dorrezo.taxipilot.MainActivityTest.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLocationManager;

/** The shift's radio and location tracking, with MockWebServer as the taxi server. */
@RunWith(RobolectricTestRunner.class)
public class ShiftTest {

  /**
   * 48 lower-case hex characters, the form startShift accepts.
   */
  private static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";
  private final MockWebServer server = new MockWebServer();
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled from MockWebServer's threads and read by the test, hence the thread-safe queues.
   */
  private final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
  private final BlockingQueue<ByteString> frames = new LinkedBlockingQueue<>();
  private final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();

  @Before public void pointAppAtServer() throws Exception {
    server.start();
    // commit writes synchronously, so the address is in place before the activity launches.
    app.getSharedPreferences("taxipilot", Context.MODE_PRIVATE).edit()
        .putString("server", "http://" + server.getHostName() + ":" + server.getPort()).commit();
  }

  @After public void stopServer() throws Exception { server.shutdown(); }

  private void acceptRadio() {
    server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) { sockets.add(ws); }
      @Override public void onMessage(WebSocket ws, ByteString bytes) { frames.add(bytes); }
      @Override public void onClosing(WebSocket ws, int code, String reason) {
        closes.add(code);
        // Answers the client's close so both sides finish the handshake.
        ws.close(1000, null);
      }
    }));
  }

  @Test public void shiftConnectsRadioTalksHearsAndEnds() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    // Every read reports a full buffer after 40 ms, giving a steady stream of frames.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        try { Thread.sleep(40); } catch (InterruptedException ignored) {}
        return size;
      }
    });
    BlockingQueue<byte[]> played = new LinkedBlockingQueue<>();
    // Collects every buffer written to an AudioTrack.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data));
    acceptRadio();
    WebView web = web(launch());
    bridge(web).startShift(TOKEN);
    RecordedRequest upgrade = server.takeRequest(5, TimeUnit.SECONDS);
    assertEquals("/driver/radio", upgrade.getPath());
    assertEquals("Bearer " + TOKEN, upgrade.getHeader("Authorization"));
    awaitJs(web, "window.onTaxiRadioEvent(\"connected\"");
    // Starting a shift also starts the tracking service with a START action.
    Intent tracker = shadowOf(app).getNextStartedService();
    assertEquals(TrackingService.class.getName(), tracker.getComponent().getClassName());
    assertEquals("START", tracker.getAction());

    bridge(web).startRadioTalk();
    ByteString frame = frames.poll(5, TimeUnit.SECONDS);
    // 643 bytes: the three-byte header and 640 samples.
    assertEquals(643, frame.size());
    assertEquals("TP", frame.substring(0, 2).utf8());
    bridge(web).stopRadioTalk();
    awaitJs(web, "(\"idle\"");

    // Returns at once, since the page already saw connected after the server side opened.
    WebSocket socket = sockets.take();
    socket.send("trip 42");
    awaitJs(web, "(\"message\",\"trip 42\")");
    // 0xCE expands to 988 (0x03DC), the centre of the mu-law step that holds 1000.
    socket.send(ByteString.of((byte) 'T', (byte) 'P', (byte) 16, (byte) 0xCE));
    // Little-endian 988: low byte 0xDC, high byte 0x03.
    assertArrayEquals(new byte[] { (byte) 0xDC, 0x03 }, played.poll(5, TimeUnit.SECONDS));

    bridge(web).endShift();
    // endShift closes the radio with normal code 1000.
    assertEquals(Integer.valueOf(1000), closes.poll(5, TimeUnit.SECONDS));
    // Lets posted main-thread work run before the stopped service is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(TrackingService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Ending the shift also removes the stored token.
    assertFalse(app.getSharedPreferences("taxipilot", Context.MODE_PRIVATE).contains("token"));
  }

  @Test public void keptTokenResumesRadioAtLaunch() throws Exception {
    app.getSharedPreferences("taxipilot", Context.MODE_PRIVATE).edit().putString("token", TOKEN).commit();
    acceptRadio();
    // No startShift call here: a token left in the preferences reconnects the radio when the
    // activity starts.
    awaitJs(web(launch()), "(\"connected\"");
    assertEquals("Bearer " + TOKEN, server.takeRequest(5, TimeUnit.SECONDS).getHeader("Authorization"));
  }

  @Test public void refusedRadioReportsErrorsToThePage() throws Exception {
    // A 403 in place of the 101 upgrade makes the client fail the socket, which the page receives
    // as an error event.
    server.enqueue(new MockResponse().setResponseCode(403));
    WebView web = web(launch());
    bridge(web).startShift(TOKEN);
    awaitJs(web, "(\"error\",\"Expected HTTP 101");
    bridge(web).startRadioTalk();
    // A failed connection leaves the radio disconnected, so talk is refused.
    awaitJs(web, "(\"error\",\"اللاسلكي غير متصل\")");
  }

  private static Location fix(double lat, double lng, long seconds) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(lat);
    fix.setLongitude(lng);
    // Time in milliseconds and elapsed time in nanoseconds come from the same seconds value; this
    // test's fixes are 10 seconds apart, more than the 5-second minimum the service asks for.
    fix.setTime(seconds * 1000);
    fix.setElapsedRealtimeNanos(seconds * 1_000_000_000L);
    return fix;
  }

  @Test public void trackingSendsFixesWhileRunningAndNoneAfter() throws Exception {
    grant(Manifest.permission.ACCESS_FINE_LOCATION);
    app.getSharedPreferences("taxipilot", Context.MODE_PRIVATE).edit().putString("token", TOKEN).commit();
    // One queued response for each of the two fixes expected.
    server.enqueue(new MockResponse());
    server.enqueue(new MockResponse());
    ServiceController<TrackingService> service =
        Robolectric.buildService(TrackingService.class, new Intent("START")).create().startCommand(0, 1);
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
    ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    gps.simulateLocation(fix(24.7, 46.6, 10));
    gps.simulateLocation(fix(24.8, 46.7, 20));
    // Runs the location callbacks, which queue the posts on the service's sender thread.
    shadowOf(Looper.getMainLooper()).idle();
    for (String lat : new String[] { "\"lat\":24.7", "\"lat\":24.8" }) {
      // Posts arrive in fix order because a single thread sends them.
      RecordedRequest post = server.takeRequest(5, TimeUnit.SECONDS);
      assertEquals("POST /driver/location HTTP/1.1", post.getRequestLine());
      assertEquals("Bearer " + TOKEN, post.getHeader("Authorization"));
      assertTrue(post.getBody().readUtf8().contains(lat));
    }
    service.destroy();
    gps.simulateLocation(fix(24.9, 46.8, 30));
    shadowOf(Looper.getMainLooper()).idle();
    // After destroy the updates are removed, so no third post reaches the server within half a
    // second.
    assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
  }
}
