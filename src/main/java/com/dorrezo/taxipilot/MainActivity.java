/*
 * Hosts the driver web page in a WebView held to one origin and links it to the device's hardware
 * keys, microphone, radio and location tracking. The page calls the activity through the
 * TaxiDevice bridge. The activity answers by evaluating window callbacks such as
 * onTaxiNativeFrame, nativePttDown or onTaxiRadioEvent, and each call is guarded so a missing
 * handler does nothing. A stored 48-hex token marks an open shift: startShift saves it and starts
 * the radio and tracker, endShift removes it and stops them, and onCreate resumes both when a
 * token is already saved. Native microphone capture runs on its own thread and sends 16-bit PCM to
 * the page as Base64 mu-law frames.
 */
package com.dorrezo.taxipilot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class MainActivity extends Activity {

  private static final String DRIVER_URL = "https://taxi.example/driver";
  private static final String ORIGIN = "https://taxi.example";
  private SharedPreferences prefs;
  private TextView status;
  private WebView web;
  private NativeRadio radio;
  /**
   * Which button the next key press assigns: "ptt", "available", "busy" or "test". It is null
   * outside capture mode.
   */
  private String captureAction = null;
  /**
   * Set on a handled PTT down, so that only an up following such a down sends nativePttUp.
   */
  private boolean pttPressed = false;
  /**
   * Volatile because the capture thread reads these while the UI thread starts and stops capture.
   * The thread runs only while the flag is set and the field still holds its own recorder.
   */
  private volatile boolean nativeMicRunning = false;
  private volatile AudioRecord nativeRecorder = null;
  private Thread nativeMicThread = null;
  // Default hardware key codes, overridden by saved calibration
  private int pttCode = KeyEvent.KEYCODE_F3;
  private int availableCode = KeyEvent.KEYCODE_F1;
  private int busyCode = KeyEvent.KEYCODE_F2;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    prefs = getSharedPreferences("taxipilot", MODE_PRIVATE);
    // Radio events reach the page as onTaxiRadioEvent(event, message). JSONObject.quote turns each
    // string into a quoted, escaped JavaScript literal, so quotes or newlines in a message cannot
    // break the call.
    radio = new NativeRadio(this, (event, message) -> {
      if (web != null) {
        String js = "window.onTaxiRadioEvent&&window.onTaxiRadioEvent("
            + JSONObject.quote(event) + "," + JSONObject.quote(message) + ")";
        web.evaluateJavascript(js, null);
      }
    });
    pttCode = prefs.getInt("key_ptt", KeyEvent.KEYCODE_F3);
    availableCode = prefs.getInt("key_available", KeyEvent.KEYCODE_F1);
    busyCode = prefs.getInt("key_busy", KeyEvent.KEYCODE_F2);

    LinearLayout main = new LinearLayout(this);
    main.setOrientation(LinearLayout.VERTICAL);
    main.setBackgroundColor(Color.rgb(11, 20, 38));
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setBackgroundColor(Color.rgb(21, 42, 70));
    status = new TextView(this);
    status.setText("🚕 TaxiPilot • Android beta");
    status.setTextColor(Color.WHITE);
    status.setTextSize(14);
    status.setPadding(12, 13, 8, 13);
    bar.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    Button setup = new Button(this);
    setup.setText("⚙ الأزرار");
    setup.setTextSize(12);
    bar.addView(setup);
    setup.setOnClickListener(v -> showButtonSettings());
    main.addView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

    web = new WebView(this);
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setGeolocationEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(false);
    web.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {
        // Returning true stops the WebView from loading. Only the origin itself, or paths under it
        // after a slash, load, so a host that merely starts with the same text but has extra
        // letters after the domain is refused.
        return !u.startsWith(ORIGIN + "/") && !u.equals(ORIGIN);
      }
      @Override public void onPageFinished(WebView v, String u) {
        status.setText("🚕 TaxiPilot • جهاز تجريبي");
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String o, GeolocationPermissions.Callback c) {
        // Location is granted only to the origin, compared after dropping one trailing slash, and
        // only if the app holds fine location. The final false means the choice is not remembered.
        c.invoke(o, ORIGIN.equals(o.replaceAll("/$", "")) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION), false);
      }
      @Override public void onPermissionRequest(PermissionRequest r) {
        // Each requested capture resource is granted only when the matching Android permission is
        // held. A request with nothing grantable, or one from another origin, is denied outright.
        runOnUiThread(() -> {
          String origin = r.getOrigin().toString().replaceAll("/$", "");
          if (!ORIGIN.equals(origin)) { r.deny(); return; }
          ArrayList<String> allowed = new ArrayList<>();
          for (String resource : r.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.RECORD_AUDIO)) allowed.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource) && hasPermission(Manifest.permission.CAMERA)) allowed.add(resource);
          }
          if (allowed.isEmpty()) r.deny(); else r.grant(allowed.toArray(new String[0]));
        });
      }
    });
    // Exposes the NativeBridge methods to page scripts as window.TaxiDevice. onDestroy removes
    // this interface before destroying the view.
    web.addJavascriptInterface(new NativeBridge(), "TaxiDevice");
    main.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(main);
    checkPermissions();
    web.loadUrl(DRIVER_URL);
    // An empty default means no shift is open. A saved token resumes the radio, and resumes
    // tracking if location was already granted, because the permission request above completes
    // later.
    String token = prefs.getString("token", "");
    if (!token.isEmpty()) {
      radio.start(token);
      if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) startTracker();
    }
  }

  private boolean hasPermission(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  private void checkPermissions() {
    String[] permissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA
    };
    ArrayList<String> needed = new ArrayList<>();
    for (String permission : permissions) if (!hasPermission(permission)) needed.add(permission);
    // Asks only for permissions not yet granted. The code 1001 is matched in
    // onRequestPermissionsResult.
    if (!needed.isEmpty()) requestPermissions(needed.toArray(new String[0]), 1001);
  }

  @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(code, permissions, results);
    // Tracking starts after the dialog only if fine location was granted and a shift token is
    // stored, whatever other permissions were refused.
    if (code == 1001 && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !prefs.getString("token", "").isEmpty()) startTracker();
  }

  private void startTracker() {
    Intent i = new Intent(this, TrackingService.class);
    i.setAction("START");
    startForegroundService(i);
  }
  private void stopTracker() { stopService(new Intent(this, TrackingService.class)); }

  /**
   * Compresses one signed 16-bit sample into an inverted mu-law byte made of a sign bit, a 3-bit
   * exponent and 4 mantissa bits. For 0, the biased magnitude is 132, so the exponent falls to 0,
   * the mantissa is (132 >> 3) & 15 = 0, and xor 0xff gives 0xff. For -1, the sign bit gives 0x7f.
   */
  private static int compressMuLaw(short sample) {
    int sign = sample < 0 ? 0x80 : 0;
    // The sample is widened to int before negation, so -32768 becomes 32768 without overflow and
    // is then clamped below.
    int magnitude = sample < 0 ? -sample : sample;
    // Adds the bias and caps the value so it stays within 15 bits, the highest bit the loop's mask
    // checks.
    magnitude = Math.min(32635, magnitude + 0x84);
    int exponent = 7;
    // Walks the mask down from bit 14 and lowers the exponent for each clear bit, stopping at a
    // set bit or at exponent 0.
    for (int mask = 0x4000; exponent > 0 && (magnitude & mask) == 0; exponent--, mask >>= 1) {
    }
    return ((sign | (exponent << 4) | ((magnitude >> (exponent + 3)) & 0x0f)) ^ 0xff) & 0xff;
  }

  /** Builds one voice frame, for the page and for the radio alike. */
  static byte[] encodeFrame(byte[] pcm, int read) {
    // The read value is a byte count of little-endian 16-bit PCM, and an odd trailing byte is
    // dropped. A full 1280-byte buffer gives 640 samples and a 643-byte packet: the header 'T',
    // 'P', 16, then one mu-law byte per sample.
    int samples = read / 2;
    byte[] packet = new byte[samples + 3];
    packet[0] = 'T'; packet[1] = 'P'; packet[2] = 16;
    for (int i = 0; i < samples; i++) {
      // The low byte is masked to avoid sign extension, while the high byte keeps its sign, so
      // 0x00, 0x80 reads as -32768.
      short value = (short) ((pcm[i * 2] & 0xff) | (pcm[i * 2 + 1] << 8));
      packet[i + 3] = (byte) compressMuLaw(value);
    }
    return packet;
  }

  /**
   * Can be called from the capture thread, because the page call is posted to the UI thread.
   */
  private void audioError(String message) {
    Log.w("TaxiPilotAudio", message);
    runOnUiThread(() -> {
      if (web != null) web.evaluateJavascript("window.onNativeMicError&&window.onNativeMicError("
          + JSONObject.quote(message) + ")", null);
    });
  }

  /**
   * Synchronized with stopNativeMic and the capture thread's cleanup, so the flag and the recorder
   * field change together. A start while capture is already running does nothing.
   */
  private synchronized void startNativeMic() {
    if (nativeMicRunning) return;
    if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
      audioError("لم يمنح Android صلاحية الميكروفون");
      return;
    }
    try {
      int minBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      if (minBuffer <= 0) throw new IllegalStateException("AudioRecord buffer unavailable");
      AudioRecord recorder = null;
      // Tries the voice-communication source first and falls back to the plain microphone. Each
      // failed attempt is released so no half-built recorder keeps the hardware.
      for (int source : new int[] { MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC }) {
        try {
          recorder = new AudioRecord(source, 16000, AudioFormat.CHANNEL_IN_MONO,
              AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096));
          if (recorder.getState() == AudioRecord.STATE_INITIALIZED) break;
          recorder.release();
          recorder = null;
        } catch (Exception ignored) {
          if (recorder != null) recorder.release();
          recorder = null;
        }
      }
      if (recorder == null) throw new IllegalStateException("Microphone hardware could not initialize");
      recorder.startRecording();
      if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
        recorder.release();
        throw new IllegalStateException("Microphone could not start recording");
      }
      // The recorder is published only after recording has really started, because the loop and
      // the frame posts check these two fields.
      nativeRecorder = recorder;
      nativeMicRunning = true;
      if (web != null) web.evaluateJavascript("window.onNativeMicReady&&window.onNativeMicReady()", null);
      final AudioRecord active = recorder;
      nativeMicThread = new Thread(() -> {
        // Each read asks for up to 1280 bytes, which is 640 samples or 40 ms at 16000 Hz.
        byte[] pcm = new byte[1280];
        try {
          while (nativeMicRunning && nativeRecorder == active) {
            int read = active.read(pcm, 0, pcm.length);
            if (read <= 0) {
              // stopNativeMic stops the recorder so that a blocked read returns. A failed read
              // counts as an error only while this recorder is still meant to run.
              if (nativeMicRunning && nativeRecorder == active) throw new IllegalStateException("AudioRecord read " + read);
              break;
            }
            byte[] packet = encodeFrame(pcm, read);
            String base64 = Base64.encodeToString(packet, Base64.NO_WRAP);
            runOnUiThread(() -> {
              // The check is repeated on the UI thread, so frames posted just before a stop are
              // dropped.
              if (nativeMicRunning && nativeRecorder == active && web != null) web.evaluateJavascript(
                  "window.onTaxiNativeFrame&&window.onTaxiNativeFrame('" + base64 + "')", null);
            });
          }
        } catch (Exception error) {
          if (nativeMicRunning && nativeRecorder == active) audioError("تعذّر التقاط الصوت: " + error.getMessage());
        } finally {
          // The capture thread stops and releases the recorder here, whatever ended the loop.
          try { active.stop(); } catch (Exception ignored) {}
          active.release();
          // Clears the field and the flag only if the field still holds this recorder. A stop
          // followed by a quick restart can store a new recorder before this thread finishes, and
          // that one must not be lost or ended.
          synchronized (MainActivity.this) {
            if (nativeRecorder == active) { nativeRecorder = null; nativeMicRunning = false; }
          }
        }
      }, "TaxiPilot-NativeMic");
      nativeMicThread.start();
    } catch (Exception error) {
      // Any setup failure leaves capture marked off and is reported to the page.
      nativeMicRunning = false;
      audioError("خطأ ميكروفون Android: " + error.getMessage());
    }
  }

  /**
   * Only signals the capture thread: the cleared flag ends its loop and the stop unblocks its
   * read. Release and clearing the field happen in that thread's finally block.
   */
  private synchronized void stopNativeMic() {
    nativeMicRunning = false;
    AudioRecord active = nativeRecorder;
    if (active != null) {
      try { active.stop(); } catch (Exception ignored) {}
    }
  }

  private void executeJs(String expression) {
    if (web != null) web.evaluateJavascript(expression, null);
  }

  private void showButtonSettings() {
    // The item index picks the capture mode: 0 is PTT, 1 is available, 2 is busy, and 3 only shows
    // the pressed key's codes.
    String[] names = { "تعيين زر اللاسلكي PTT", "تعيين زر «فارغ»", "تعيين زر «مع طلب»", "فحص أرقام الأزرار" };
    new AlertDialog.Builder(this).setTitle("تعيين أزرار جهاز Siyata UR5")
        .setItems(names, (dialog, which) -> {
          captureAction = which == 0 ? "ptt" : which == 1 ? "available" : which == 2 ? "busy" : "test";
          status.setText("اضغط الآن الزر الفعلي الذي تريد تعيينه...");
          Toast.makeText(this, "اضغط الزر الفعلي الآن. يمكن إغلاق الوضع بالعودة للخلف.", Toast.LENGTH_LONG).show();
        })
        .setNegativeButton("إلغاء", (a, b) -> {}).show();
  }

  @Override public boolean dispatchKeyEvent(KeyEvent e) {
    // In capture mode, the first non-repeat key down other than Back is consumed and ends the
    // mode. A test press only shows its codes, while the other modes save the code to preferences
    // so it survives restarts.
    int code = e.getKeyCode();
    // Capture User's Button setup
    if (captureAction != null && e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0 && code != KeyEvent.KEYCODE_BACK) {
      if ("test".equals(captureAction)) {
        Toast.makeText(this, "Key: " + code + " • Scan: " + e.getScanCode(), Toast.LENGTH_LONG).show();
        captureAction = null;
      } else {
        if ("ptt".equals(captureAction)) { pttCode = code; prefs.edit().putInt("key_ptt", code).apply(); }
        else if ("available".equals(captureAction)) { availableCode = code; prefs.edit().putInt("key_available", code).apply(); }
        else if ("busy".equals(captureAction)) { busyCode = code; prefs.edit().putInt("key_busy", code).apply(); }
        Toast.makeText(this, "تم حفظ الزر " + captureAction + " (Code " + code + ")", Toast.LENGTH_LONG).show();
        captureAction = null;
      }
      status.setText("🚕 TaxiPilot • أزرار الجهاز جاهزة");
      return true;
    }
    // In capture mode, Back cancels the mode instead of leaving the page.
    if (captureAction != null && code == KeyEvent.KEYCODE_BACK && e.getAction() == KeyEvent.ACTION_DOWN) {
      captureAction = null; status.setText("🚕 TaxiPilot"); return true;
    }

    // Regular assigned operation triggers
    if (code == pttCode) {
      // PTT down is sent once per press. Auto-repeated downs from a held key are not consumed here
      // and pass on to the later checks.
      if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
        pttPressed = true;
        executeJs("window.nativePttDown&&window.nativePttDown()");
        return true;
      }
      if (e.getAction() == KeyEvent.ACTION_UP) {
        // Up is always consumed, but nativePttUp follows only a handled down. For example, the up
        // of the key just captured as PTT sends nothing.
        if (pttPressed) { pttPressed = false; executeJs("window.nativePttUp&&window.nativePttUp()"); }
        return true;
      }
    }
    // Status keys act on the first down only. A code set for both buttons reports available.
    if ((code == availableCode || code == busyCode) && e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
      executeJs("window.nativeStatus&&window.nativeStatus('" + (code == availableCode ? "available" : "busy") + "')");
      return true;
    }
    return super.dispatchKeyEvent(e);
  }

  @Override public void onBackPressed() {
    // Back walks the page history first and leaves the activity only when there is none.
    if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed();
  }

  @Override protected void onDestroy() {
    // web is set to null so that later callbacks and posts, which check it, skip the page.
    stopNativeMic();
    if (radio != null) radio.destroy();
    if (web != null) { web.removeJavascriptInterface("TaxiDevice"); web.destroy(); web = null; }
    super.onDestroy();
  }

  /**
   * Page scripts call these methods off the UI thread. Microphone and tracker work is posted with
   * runOnUiThread, while radio calls run directly.
   */
  public class NativeBridge {
    @JavascriptInterface public void startRadioTalk() { radio.beginTalk(); }
    @JavascriptInterface public void stopRadioTalk() { radio.endTalk(); }
    @JavascriptInterface public void startMicrophone() { runOnUiThread(MainActivity.this::startNativeMic); }
    @JavascriptInterface public void stopMicrophone() { runOnUiThread(MainActivity.this::stopNativeMic); }
    @JavascriptInterface public void startShift(String token) {
      // Only a token of exactly 48 lowercase hex characters opens a shift. Anything else, null
      // included, is ignored.
      if (token == null || !token.matches("[0-9a-f]{48}")) return;
      prefs.edit().putString("token", token).apply();
      radio.start(token);
      runOnUiThread(() -> {
        // Without location, the permission dialog is shown instead. Its result starts the tracker
        // once location is granted, because the token is already stored by then.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) startTracker(); else checkPermissions();
      });
    }
    /**
     * Removes the token first, so a restart or a late permission result will not resume the shift,
     * then shuts down the radio and stops the tracker.
     */
    @JavascriptInterface public void endShift() { prefs.edit().remove("token").apply(); radio.shutdown(); runOnUiThread(MainActivity.this::stopTracker); }
  }
}
