/*
 * Runs one radio connection at a time. start opens a WebSocket to the server's /driver/radio path
 * with a bearer token. beginTalk streams microphone audio out on a background thread, and binary
 * messages coming in are expanded from mu-law and written to an AudioTrack made on first use.
 * State changes go through this object's monitor, and the socket field names the only current
 * connection, so callbacks from a replaced socket are dropped. Every outcome reaches the Listener
 * as an event name and message on the main thread; destroy ends everything, while shutdown alone
 * allows a later start.
 */
package com.dorrezo.taxipilot;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The shift's push-to-talk radio: a WebSocket to the taxi server that carries the driver's voice
 * out and plays what the server sends, both as MainActivity's mu-law frames.
 */
public class NativeRadio {

  public interface Listener { void onEvent(String event, String message); }

  private final Context context;
  private final Listener listener;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final OkHttpClient client = new OkHttpClient();
  /**
   * Current connection, or null when there is none. Socket callbacks compare against it by
   * identity to tell a live socket from one that a later start or shutdown replaced.
   */
  private volatile WebSocket socket = null;
  /**
   * True only between onOpen of the current socket and its loss or shutdown; beginTalk refuses to
   * record without it.
   */
  private volatile boolean connected = false;
  private volatile boolean talking = false;
  /**
   * Recorder of the current talk. The capture thread keeps running only while this still points at
   * its own recorder, so clearing or replacing it ends that thread.
   */
  private volatile AudioRecord recorder = null;
  /**
   * Made on the first valid incoming frame and kept across connections until destroy.
   */
  private AudioTrack player = null;

  public NativeRadio(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }

  /** The taxi server's address, for the radio and the tracking service alike. */
  static String server(Context context) {
    // Both callers read the same "taxipilot" preferences file; the second argument is used only
    // when no "server" entry exists.
    return context.getSharedPreferences("taxipilot", Context.MODE_PRIVATE)
        .getString("server", "https://taxi.example");
  }

  // The listener touches the WebView, so every event is handed to it on the main thread.
  private void emit(String event, String message) { main.post(() -> listener.onEvent(event, message)); }

  public synchronized void start(String token) {
    // Closing any earlier socket and ending its talk first makes the new socket the only one whose
    // callbacks count.
    shutdown();
    Request request = new Request.Builder().url(server(context) + "/driver/radio")
        .header("Authorization", "Bearer " + token).build();
    socket = client.newWebSocket(request, new WebSocketListener() {
      @Override public void onOpen(WebSocket ws, Response response) {
        synchronized (NativeRadio.this) {
          // A socket that was already replaced must not mark the radio as connected.
          if (ws != socket) return;
          connected = true;
        }
        emit("connected", "");
      }
      @Override public void onMessage(WebSocket ws, String text) { emit("message", text); }
      // Runs on OkHttp's reader thread; play takes this object's lock, so it waits while start or
      // a talk change is in progress.
      @Override public void onMessage(WebSocket ws, ByteString bytes) { play(bytes.toByteArray()); }
      // Answers the server's close with normal code 1000 so the handshake finishes and onClosed
      // follows.
      @Override public void onClosing(WebSocket ws, int code, String reason) { ws.close(1000, null); }
      @Override public void onClosed(WebSocket ws, int code, String reason) {
        if (lost(ws)) emit("closed", reason);
      }
      @Override public void onFailure(WebSocket ws, Throwable error, Response response) {
        // getMessage can be null, and then the page receives the text "null".
        if (lost(ws)) emit("error", String.valueOf(error.getMessage()));
      }
    });
  }

  // Returns false for a socket that a newer start replaced, whose end the page need not hear of.
  private synchronized boolean lost(WebSocket ws) {
    // Only the current socket clears the shared state; a replaced one leaves the newer connection
    // untouched.
    if (ws == socket) {
      socket = null;
      connected = false;
      if (talking) endTalk();
    }
    // Also true when shutdown already cleared the field, so a socket closed by shutdown still
    // reports its end.
    return socket == null;
  }

  public synchronized void beginTalk() {
    if (talking) return;
    if (!connected) { emit("error", "اللاسلكي غير متصل"); return; }
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      emit("error", "لم يمنح Android صلاحية الميكروفون");
      return;
    }
    // 16 kHz mono 16-bit PCM; the buffer is at least 4096 bytes even where the platform minimum is
    // smaller.
    int minBuffer = AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT);
    AudioRecord active = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096));
    // A recorder that failed to initialize is released at once, and no thread is started.
    if (active.getState() != AudioRecord.STATE_INITIALIZED) {
      active.release();
      emit("error", "Microphone hardware could not initialize");
      return;
    }
    active.startRecording();
    recorder = active;
    talking = true;
    // Captured so the thread keeps sending to the socket that was current when the talk began.
    WebSocket target = socket;
    new Thread(() -> {
      // 1280 bytes is 640 samples, 40 ms at 16000 samples per second.
      byte[] pcm = new byte[1280];
      try {
        // Each 40 ms read goes out as one binary message, in the frame format of the page.
        while (talking && recorder == active) {
          int read = active.read(pcm, 0, pcm.length);
          // A stopped recorder's read returns zero or an error code, which ends the loop.
          if (read <= 0) break;
          target.send(ByteString.of(MainActivity.encodeFrame(pcm, read)));
        }
      } finally {
        // The thread owns its recorder's release, so the release happens even after endTalk has
        // already stopped it.
        try { active.stop(); } catch (Exception ignored) {}
        active.release();
      }
    }, "TaxiPilot-RadioTalk").start();
    emit("talk", "");
  }

  public synchronized void endTalk() {
    talking = false;
    AudioRecord active = recorder;
    recorder = null;
    if (active != null) {
      // Stopping unblocks a pending read; the release is left to the capture thread.
      try { active.stop(); } catch (Exception ignored) {}
    }
    emit("idle", "");
  }

  /**
   * Expands one inverted mu-law byte back to a 16-bit sample, the inverse of
   * MainActivity.compressMuLaw.
   */
  static short expandMuLaw(int encoded) {
    // The byte arrives sign-extended, so after inversion the mask keeps only its low eight bits.
    // Example: 0xFF inverts to 0, giving exponent 0 and magnitude (0 + 0x84) - 0x84 = 0.
    int value = ~encoded & 0xff;
    int exponent = (value >> 4) & 0x07;
    // The four mantissa bits are shifted into place, biased by 0x84, scaled by 2 to the exponent,
    // and the bias is removed again.
    int magnitude = ((((value & 0x0f) << 3) + 0x84) << exponent) - 0x84;
    return (short) ((value & 0x80) != 0 ? -magnitude : magnitude);
  }

  private synchronized void play(byte[] frame) {
    // Frames shorter than three bytes or without the TP mark are dropped. The third byte is
    // skipped, and every byte after it is one sample.
    if (frame.length < 3 || frame[0] != 'T' || frame[1] != 'P') return;
    if (player == null) {
      int minBuffer = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT);
      player = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
          AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096), AudioTrack.MODE_STREAM);
      player.play();
    }
    // Little-endian 16-bit PCM, as AudioRecord gives it.
    byte[] pcm = new byte[(frame.length - 3) * 2];
    for (int i = 3; i < frame.length; i++) {
      short sample = expandMuLaw(frame[i]);
      pcm[(i - 3) * 2] = (byte) sample;
      pcm[(i - 3) * 2 + 1] = (byte) (sample >> 8);
    }
    player.write(pcm, 0, pcm.length);
  }

  /** Ends the shift's radio: any talk stops and the socket closes normally. */
  public synchronized void shutdown() {
    if (talking) endTalk();
    WebSocket active = socket;
    socket = null;
    connected = false;
    // Code 1000 is a normal closure; this socket's callbacks then find the field already null.
    if (active != null) active.close(1000, "shift ended");
  }

  public synchronized void destroy() {
    shutdown();
    if (player != null) { player.release(); player = null; }
    // Stops OkHttp's dispatcher threads and drops pooled connections; after this the dispatcher
    // accepts no new calls.
    client.dispatcher().executorService().shutdown();
    client.connectionPool().evictAll();
  }
}
