/*
 * Drives MainActivity under Robolectric and checks what reaches the WebView page: the start URL,
 * navigation and permission decisions, hardware key mapping, button setup dialogs, microphone
 * frames and the TaxiDevice bridge. The static helpers find views by position. The activity's root
 * holds a bar whose child 0 is the title and child 1 the settings button, with the WebView beside
 * that bar at index 1, so the helpers break if that layout changes. ShiftTest reuses them. awaitJs
 * is needed wherever a result comes from a background thread that posts to the main looper.
 */
package com.dorrezo.taxipilot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  static final String ORIGIN = "https://taxi.example";

  /**
   * Grants on the application shadow, so activities launched later see the permissions as held.
   */
  static void grant(String... permissions) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
  }

  /**
   * setup drives the activity through create, start and resume.
   */
  static MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

  static ViewGroup bar(Activity activity) {
    ViewGroup main = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    return (ViewGroup) main.getChildAt(0);
  }

  /**
   * The WebView is the bar's sibling, at index 1 of their shared parent.
   */
  static WebView web(Activity activity) { return (WebView) ((ViewGroup) bar(activity).getParent()).getChildAt(1); }

  static MainActivity.NativeBridge bridge(WebView web) {
    return (MainActivity.NativeBridge) shadowOf(web).getJavascriptInterface("TaxiDevice");
  }

  /**
   * Only the latest evaluateJavascript call is kept, so a check must happen before anything newer
   * is sent.
   */
  static String lastJs(WebView web) { return shadowOf(web).getLastEvaluatedJavascript(); }

  /** Runs the main looper until the page has been sent a call that holds the text. */
  static void awaitJs(WebView web, String text) throws InterruptedException {
    // Up to 100 rounds of 50 ms, about five seconds, idling the main looper each round so posted
    // work runs.
    for (int i = 0; i < 100; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (lastJs(web) != null && lastJs(web).contains(text)) return;
      Thread.sleep(50);
    }
    fail("the page never got " + text + ", last: " + lastJs(web));
  }

  @Test public void launchLoadsDriverPageAndAsksForMissingPermissions() {
    grant(Manifest.permission.CAMERA);
    MainActivity activity = launch();
    assertEquals("https://taxi.example/driver", shadowOf(web(activity)).getLastLoadedUrl());
    assertEquals("⚙ الأزرار", ((TextView) bar(activity).getChildAt(1)).getText().toString());
    // Only CAMERA is granted, and it is absent from the request, which must list exactly these
    // three in this order.
    assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
  }

  @Test public void navigationStaysInsideTheTaxiOrigin() {
    MainActivity activity = launch();
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    assertFalse(client.shouldOverrideUrlLoading(web, ORIGIN));
    assertFalse(client.shouldOverrideUrlLoading(web, ORIGIN + "/driver/trips"));
    // True means the WebView does not load the address itself.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://evil.example/driver"));
    // A host that merely starts with the taxi host must also be refused.
    assertTrue(client.shouldOverrideUrlLoading(web, "https://taxi.example.evil.example/driver"));
    client.onPageFinished(web, ORIGIN + "/driver");
    // The page-finished callback sets the bar's title.
    assertEquals("🚕 TaxiPilot • جهاز تجريبي", ((TextView) bar(activity).getChildAt(0)).getText().toString());
  }

  /**
   * Fake page request that records whether anything was granted and what; it asks for both audio
   * and video capture.
   */
  static class Request extends PermissionRequest {
    final String origin;
    String[] granted = null;
    boolean denied = false;
    Request(String origin) { this.origin = origin; }
    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return new String[] { RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE }; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test public void pagePermissionsGoToTheTaxiOriginOnlyForHeldPermissions() {
    WebChromeClient chrome = shadowOf(web(launch())).getWebChromeClient();
    boolean[] allowed = { true };
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> allowed[0] = allow);
    // Before any Android permission is held, both location and media requests are refused.
    assertFalse(allowed[0]);
    Request media = new Request(ORIGIN + "/");
    chrome.onPermissionRequest(media);
    assertTrue(media.denied);

    grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN, (origin, allow, retain) -> allowed[0] = allow);
    assertTrue(allowed[0]);
    chrome.onGeolocationPermissionsShowPrompt("https://evil.example", (origin, allow, retain) -> allowed[0] = allow);
    assertFalse(allowed[0]);
    chrome.onGeolocationPermissionsShowPrompt(ORIGIN + "/", (origin, allow, retain) -> allowed[0] = allow);
    // A trailing slash on the origin still counts as the taxi origin.
    assertTrue(allowed[0]);
    media = new Request(ORIGIN + "/");
    chrome.onPermissionRequest(media);
    // Video capture is dropped because CAMERA was not granted in this test.
    assertArrayEquals(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE }, media.granted);
    Request outside = new Request("https://evil.example/");
    chrome.onPermissionRequest(outside);
    assertTrue(outside.denied);
    assertNull(outside.granted);
  }

  private static void pick(MainActivity activity, int item) {
    bar(activity).getChildAt(1).performClick();
    // Items are picked by position in the latest dialog.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
  }

  @Test public void buttonSetupCapturesKeysAcrossLaunchesAndBackCancels() {
    MainActivity activity = launch();
    pick(activity, 1);
    // While a key capture is waiting, Back is consumed and cancels it, so the next volume-up press
    // stores nothing.
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertFalse(activity.getSharedPreferences("taxipilot", 0).contains("key_available"));

    pick(activity, 3);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    // 24 is the key code of volume up.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Key: 24 "));

    pick(activity, 0);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    // The second activity reads the binding from the preferences that the first one wrote.
    MainActivity relaunched = launch();
    relaunched.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    assertEquals("window.nativePttDown&&window.nativePttDown()", lastJs(web(relaunched)));
  }

  @Test public void hardwareKeysReachThePage() {
    MainActivity activity = launch();
    WebView web = web(activity);
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3));
    // A release without a preceding press sends nothing to the page.
    assertNull(lastJs(web));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
    assertEquals("window.nativePttDown&&window.nativePttDown()", lastJs(web));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F3));
    assertEquals("window.nativePttUp&&window.nativePttUp()", lastJs(web));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
    assertEquals("window.nativeStatus&&window.nativeStatus('available')", lastJs(web));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2));
    assertEquals("window.nativeStatus&&window.nativeStatus('busy')", lastJs(web));
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    // With page history available, Back goes back once in the WebView.
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }

  @Test public void microphoneSendsMuLawFramesOrReportsMissingPermission() throws Exception {
    WebView web = web(launch());
    bridge(web).startMicrophone();
    // Without the audio permission, the bridge reports an error instead of recording.
    assertTrue(lastJs(web).startsWith("window.onNativeMicError&&window.onNativeMicError("));

    grant(Manifest.permission.RECORD_AUDIO);
    // Sample 1000 (0x03E8): magnitude 1132 has exponent 3 and mantissa 1, so 0x31 ^ 0xff = 0xCE.
    // As on a device, a read ends empty once its recorder is stopped.
    ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
      @Override public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
        // Fills every 16-bit slot with 1000 in little-endian order.
        for (int i = offset; i + 1 < offset + size; i += 2) { data[i] = (byte) 0xE8; data[i + 1] = 0x03; }
        try { Thread.sleep(40); } catch (InterruptedException ignored) {}
        return recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ? size : 0;
      }
    });
    bridge(web).startMicrophone();
    awaitJs(web, "onTaxiNativeFrame('");
    // A restart while the old capture thread is still reading must keep the new capture running.
    bridge(web).stopMicrophone();
    bridge(web).startMicrophone();
    // Gives the old capture thread time to notice the stop before the marker is set.
    Thread.sleep(200);
    shadowOf(Looper.getMainLooper()).idle();
    // Overwrites the last script, so the next awaitJs needs a frame sent after the restart.
    web.evaluateJavascript("restarted", null);
    awaitJs(web, "onTaxiNativeFrame('");
    bridge(web).stopMicrophone();
    // Strips everything up to the opening quote and the closing quote and parenthesis, leaving the
    // Base64 text.
    String base64 = lastJs(web).replaceAll(".*\\('|'\\)$", "");
    byte[] frame = Base64.decode(base64, Base64.DEFAULT);
    // Three header bytes followed by 640 one-byte samples.
    assertEquals(643, frame.length);
    assertArrayEquals(new byte[] { 'T', 'P', 16, (byte) 0xCE }, Arrays.copyOf(frame, 4));
  }

  @Test public void startShiftIgnoresATokenThatIsNotLowercaseHex() {
    MainActivity activity = launch();
    // Right length but upper case.
    bridge(web(activity)).startShift("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF");
    // Lower case but only 16 characters; neither token may be stored.
    bridge(web(activity)).startShift("0123456789abcdef");
    assertFalse(activity.getSharedPreferences("taxipilot", 0).contains("token"));
  }

  @Test public void closingRemovesTheBridge() {
    org.robolectric.android.controller.ActivityController<MainActivity> controller =
        Robolectric.buildActivity(MainActivity.class).setup();
    WebView web = web(controller.get());
    controller.destroy();
    // Destroying the activity must remove the TaxiDevice interface from the WebView.
    assertNull(shadowOf(web).getJavascriptInterface("TaxiDevice"));
  }
}
