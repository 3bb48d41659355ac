/*
 * Captures other apps' media, game and unknown-usage playback through a MediaProjection and
 * streams it as raw 16-bit stereo 48 kHz PCM to an HTTP server. onStartCommand checks the address,
 * token, consent and request generation, goes foreground, obtains the projection and starts a
 * worker thread. On that thread streamPlayback opens the capture recorder, asks the server for a
 * session, and pushes chunked bytes until stopped. All teardown goes through finish, which the
 * stopping flag limits to one run; it releases the recorder, connection and projection on the
 * calling thread and does the rest on the main looper. Static fields expose the running instance
 * and its last outcome to status(), and a generation counter lets callers cancel a start before it
 * is handled.
 */
package com.talvora.remote;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class PhoneAudioCastService extends Service {
  private static final String CHANNEL = "talvora-phone-playback";
  private static final String STOP = "com.talvora.remote.STOP_PHONE_AUDIO";
  private static final int NOTIFICATION = 2401;
  /**
   * The running instance. It is set only after a start passes its checks and is cleared at the
   * very end of finish's main-thread work, so isRunning stays true while teardown is still
   * pending.
   */
  private static volatile PhoneAudioCastService current;
  /**
   * Kept after the service ends so status() can still report why sharing stopped; only the current
   * instance writes it.
   */
  private static volatile String lastError;
  private static volatile boolean lastUnauthorized;
  /**
   * Guarded by the class lock. authorizeStart hands out a new number and stopCurrent bumps it, so
   * a start intent carrying an older number is refused: authorizeStart returns 5, stopCurrent
   * makes it 6, and the intent holding 5 fails isAuthorized.
   */
  private static long requestGeneration;

  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One-way flag that is never reset, so one instance runs at most one session; the busy check in
   * onStartCommand relies on this.
   */
  private final AtomicBoolean stopping = new AtomicBoolean(false);
  /**
   * Both finish and the worker's finally call stopServerAsync; this flag makes sure the stop
   * request is sent at most once.
   */
  private final AtomicBoolean serverStopSent = new AtomicBoolean(false);
  private ResultReceiver receiver;
  private String base;
  private String token;
  private volatile MediaProjection projection;
  private volatile AudioRecord recorder;
  /**
   * Whichever HTTP request is in flight, published so finish can disconnect it from another thread
   * and unblock the worker.
   */
  private volatile HttpURLConnection connection;
  private volatile String sessionId;
  private volatile boolean active;
  /**
   * elapsedRealtime milliseconds; lastWriteAt drives the watchdog and lastSignalAt drives the
   * silent flag in status().
   */
  private volatile long lastWriteAt;
  private volatile long lastSignalAt;

  private ConnectivityManager connectivity;
  private ConnectivityManager.NetworkCallback networkCallback;

  static boolean isRunning() {
    return current != null;
  }

  static synchronized long authorizeStart() {
    return ++requestGeneration;
  }

  private static synchronized boolean isAuthorized(long generation) {
    return generation == requestGeneration;
  }

  static JSObject status() {
    JSObject out = new JSObject();
    boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    out.put("supported", supported);
    if (!supported) out.put("reason", "Phone audio sharing needs Android 10 or later.");
    PhoneAudioCastService service = current;
    // Reports inactive as soon as stopping begins, even though current stays set until the
    // main-thread cleanup runs.
    out.put("active", service != null && !service.stopping.get());
    if (service != null && service.sessionId != null) out.put("id", service.sessionId);
    // Silent only while streaming with no sample outside the noise band for 10 s: lastSignalAt
    // 100000 and now 110000 gives true.
    boolean silent =
      service != null &&
      service.active &&
      SystemClock.elapsedRealtime() - service.lastSignalAt >= 10_000;
    out.put("silent", silent);
    if (lastError != null) out.put("error", lastError);
    out.put("unauthorized", lastUnauthorized);
    return out;
  }

  static void stopCurrent() {
    // Bumped before looking at current, so a start intent still in flight is invalidated even when
    // nothing is running yet.
    synchronized (PhoneAudioCastService.class) {
      requestGeneration++;
    }
    PhoneAudioCastService service = current;
    if (service != null) service.finish(null, false);
  }

  static void stopIfDifferentTarget(String candidateBase, String candidateToken) {
    PhoneAudioCastService service = current;
    if (service == null) return;
    try {
      // The session is kept only when the normalized base and the token both match; an invalid
      // candidate base throws, is ignored, and falls through to stopping.
      if (service.base.equals(validatedBase(candidateBase)) && service.token.equals(candidateToken))
        return;
    } catch (IllegalArgumentException ignored) {}
    stopCurrent();
  }

  static String validatedBase(String raw) {
    try {
      URI uri = new URI(raw == null ? "" : raw);
      String scheme = uri.getScheme();
      // Only http or https with a host and no user info, query or fragment passes; a port of -1
      // means none was given.
      if (
        (
          (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) ||
          uri.getHost() == null ||
          uri.getRawUserInfo() != null ||
          uri.getRawQuery() != null ||
          uri.getRawFragment() != null ||
          uri.getPort() < -1 ||
          uri.getPort() > 65_535
        )
      ) throw new IllegalArgumentException();
      return uri.toASCIIString().replaceAll("/+$", "");
    } catch (Exception error) {
      // Any failure, including a URI syntax error, becomes this single exception with a
      // user-facing message.
      throw new IllegalArgumentException(
        "Choose a valid HTTP or HTTPS Display address without credentials, query, or fragment."
      );
    }
  }

  static String validatedToken(String value) {
    // The token must be 1 to 4096 printable ASCII characters (32 to 126), which keeps it valid as
    // a header value.
    if (value == null || value.isEmpty() || value.length() > 4096 || value.chars().anyMatch(ch -> ch < 32 || ch > 126))
      throw new IllegalArgumentException("Connect to your Display before sharing phone audio.");
    return value;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The notification's Stop action is handled before the busy check so that it reaches the
    // running instance.
    if (intent != null && STOP.equals(intent.getAction())) {
      finish(null, false);
      return START_NOT_STICKY;
    }

    // A second start while a session runs, or while this instance is stopping, is refused with a
    // reply to the caller; the existing session is left alone.
    if (current != null || stopping.get()) {
      ResultReceiver busy = intent == null ? null : intent.getParcelableExtra("result");
      if (busy != null) {
        Bundle error = new Bundle();
        error.putString(
          "error",
          "Phone audio sharing is already active or stopping. Try again in a moment."
        );
        busy.send(Activity.RESULT_CANCELED, error);
      }
      return START_NOT_STICKY;
    }

    // A null intent, an Android version below 10 (no playback capture), or a stale generation
    // stops the service quietly, with no reply to the receiver.
    if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !isAuthorized(
      intent.getLongExtra("requestGeneration", -1)
    )) {
      stopSelf(startId);
      return START_NOT_STICKY;
    }
    receiver = intent.getParcelableExtra("result");
    try {
      base = validatedBase(intent.getStringExtra("apiBase"));
      token = validatedToken(intent.getStringExtra("token"));
      Intent consent = intent.getParcelableExtra("consentData");
      // Consent must be RESULT_OK with data from the projection consent screen; otherwise the
      // throw reaches the catch, which calls finish.
      if (intent.getIntExtra("consentCode", 0) != Activity.RESULT_OK || consent == null)
        throw new IllegalStateException();
      // Set before anything below can fail, so finish sees current == this and records the error
      // for status().
      current = this;
      lastError = null;
      lastUnauthorized = false;

      NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      notifications.createNotificationChannel(
        new NotificationChannel(CHANNEL, "Phone audio sharing", NotificationManager.IMPORTANCE_LOW)
      );
      Intent stopIntent = new Intent(this, PhoneAudioCastService.class).setAction(STOP);
      PendingIntent stopAction = PendingIntent.getService(
        this,
        0,
        stopIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      PendingIntent open = PendingIntent.getActivity(
        this,
        1,
        new Intent(this, MainActivity.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
      );
      Notification notification = new Notification.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle("TalvoRa is sharing app playback")
        .setContentText("Phone audio is streaming to your Display. Microphone is not used.")
        .setContentIntent(open)
        .setOngoing(true)
        .setCategory(Notification.CATEGORY_SERVICE)
        .addAction(new Notification.Action.Builder(android.R.drawable.ic_media_pause, "Stop sharing", stopAction).build())
        .build();
      // Going foreground with the media projection type comes before getMediaProjection, which
      // Android requires of a projection service.
      startForeground(
        NOTIFICATION,
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION
      );

      MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
      projection = manager.getMediaProjection(Activity.RESULT_OK, consent);
      if (projection == null) throw new IllegalStateException();
      // Runs on the main handler when the system or the user ends the projection.
      projection.registerCallback(
        new MediaProjection.Callback() {
          @Override
          public void onStop() {
            finish("Android stopped phone audio sharing.", false);
          }
        },
        main
      );
      watchNetwork();
      // Blocking capture and network I/O run on their own thread, leaving the main thread free for
      // callbacks and the watchdog.
      new Thread(this::streamPlayback, "TalvoRa-playback-relay").start();
    } catch (RuntimeException error) {
      // finish also sends this message to the waiting receiver as a cancel result.
      finish("Android could not start playback capture. Try sharing again from TalvoRa.", false);
    }
    return START_NOT_STICKY;
  }

  private void watchNetwork() {
    connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onLost(Network network) {
        finish("Network connection lost. Phone audio sharing stopped.", false);
      }
    };
    // Losing the default network ends sharing; finish unregisters this callback on the main
    // thread.
    connectivity.registerDefaultNetworkCallback(networkCallback);
  }

  /**
   * Re-posts itself every second on the main thread and ends sharing once nothing has been written
   * for over 15 s, for example when a write is blocked by a stalled server.
   */
  private final Runnable watchdog = new Runnable() {
    @Override
    public void run() {
      if (stopping.get()) return;
      long sinceLastWrite = SystemClock.elapsedRealtime() - lastWriteAt;
      if (sinceLastWrite > 15_000) finish("The Display stopped receiving phone audio. Check your network and try again.", false);
      else main.postDelayed(this, 1_000);
    }
  };

  private void streamPlayback() {
    try {
      AudioPlaybackCaptureConfiguration captureConfig =
        new AudioPlaybackCaptureConfiguration.Builder(projection)
          .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
          .addMatchingUsage(AudioAttributes.USAGE_GAME)
          .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
          .build();
      AudioFormat format = new AudioFormat.Builder()
        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
        .setSampleRate(48_000)
        .setChannelMask(AudioFormat.CHANNEL_IN_STEREO)
        .build();
      int minimum = AudioRecord.getMinBufferSize(48_000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
      if (minimum <= 0) throw new CaptureFailure("This phone cannot capture playback in the required audio format.", false);
      // 19,200 bytes is 100 ms of 48 kHz stereo 16-bit audio (48000 × 2 × 2 / 10); the buffer
      // holds at least two such chunks.
      AudioRecord audioRecord = new AudioRecord.Builder()
        .setAudioFormat(format)
        .setBufferSizeInBytes(Math.max(minimum, 19_200 * 2))
        .setAudioPlaybackCaptureConfig(captureConfig)
        .build();
      // Shares the lock with finish's release, so the recorder is never started after finish
      // released it, nor left unreleased if finish ran first.
      synchronized (this) {
        if (stopping.get()) {
          audioRecord.release();
          return;
        }
        recorder = audioRecord;
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
          throw new CaptureFailure("This phone could not initialize playback capture.", false);
        audioRecord.startRecording();
      }
      if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
        throw new CaptureFailure("Android did not start playback capture.", false);

      // Each blocking step is preceded by a stopping check so a stop during setup returns early;
      // the finally block still runs cleanup.
      if (stopping.get()) return;
      JSONObject response = postJson("/api/music/cast/start");
      JSONObject payload = response.getJSONObject("data");
      String id = payload.getString("id");
      // The id goes straight into URL paths for upload and stop, so only these characters are
      // allowed.
      if (!id.matches("[A-Za-z0-9_-]{1,100}")) throw new CaptureFailure("The Display returned an invalid audio session.", false);
      // Stored before the format check, so a rejected format still leads to a server stop request
      // in the finally block.
      sessionId = id;
      if (!"pcm-s16le".equals(payload.getString("format")) || payload.getInt("sampleRate") != 48_000 || payload.getInt("channels") != 2)
        throw new CaptureFailure("The Display requested an unsupported phone audio format.", false);

      if (stopping.get()) return;
      HttpURLConnection upload = open("/api/music/cast/" + id + "/upload");
      upload.setRequestProperty("Content-Type", "application/octet-stream");
      upload.setDoOutput(true);
      // The chunk size matches the read buffer, so a full buffer is written as one chunk.
      upload.setChunkedStreamingMode(19_200);
      // Published so finish can disconnect it and break a blocked write; the check right after
      // covers a finish that ran just before this assignment.
      connection = upload;
      if (stopping.get()) {
        upload.disconnect();
        return;
      }
      // The watchdog measures from here, giving 15 s before the first write must land.
      lastWriteAt = SystemClock.elapsedRealtime();
      lastSignalAt = lastWriteAt;
      main.post(watchdog);

      try (OutputStream output = upload.getOutputStream()) {
        if (stopping.get()) return;
        active = true;
        // The caller is told about success only once the stream is open and the active flag is
        // set.
        reportStarted(id);
        byte[] buffer = new byte[19_200];
        int used = 0;
        while (!stopping.get()) {
          // New bytes are appended after any leftover partial frame kept at the front of the
          // buffer.
          int read = audioRecord.read(buffer, used, buffer.length - used, AudioRecord.READ_BLOCKING);
          if (read < 0) throw new CaptureFailure("Android playback capture stopped. Start sharing again to reconnect.", false);
          if (read == 0) continue;
          int available = used + read;
          // Only whole 16-bit stereo frames are sent; the remainder is kept for the next read.
          int frameBytes = available - (available % 4);
          // Any sample outside the small noise band counts as audible signal.
          for (int index = 0; index + 1 < frameBytes; index += 2) {
            // Little-endian: the low byte is masked, the high byte keeps its sign, and the short
            // cast sign-extends; bytes 0x10, 0xFF give 0xFF10, which is -240 and counts as signal.
            int sample = (short) ((buffer[index] & 0xff) | (buffer[index + 1] << 8));
            if (sample > 16 || sample < -16) {
              lastSignalAt = SystemClock.elapsedRealtime();
              break;
            }
          }
          if (frameBytes > 0) {
            output.write(buffer, 0, frameBytes);
            output.flush();
            lastWriteAt = SystemClock.elapsedRealtime();
          }
          // Leftover bytes move to the front: with 10 bytes available, 8 are sent and 2 are
          // carried into the next read.
          used = available - frameBytes;
          if (used > 0) System.arraycopy(buffer, frameBytes, buffer, 0, used);
        }
      }
      if (!stopping.get()) {
        int status = upload.getResponseCode();
        throw new CaptureFailure(status == 401 ? "Connection expired. Connect to your Display again." : "The Display ended phone audio sharing.", status == 401);
      }
    } catch (CaptureFailure error) {
      if (!stopping.get()) finish(error.getMessage(), error.unauthorized);
    } catch (SecurityException error) {
      if (!stopping.get()) finish("Android denied playback capture. Open TalvoRa and approve sharing again.", false);
    } catch (Exception error) {
      if (!stopping.get()) finish("Phone audio sharing lost its connection. Check the Display address and network, then try again.", false);
    } finally {
      // Runs on every path, including early returns; finish and stopServerAsync each do nothing on
      // a second call.
      finish(null, false);
      stopServerAsync();
    }
  }

  private HttpURLConnection open(String path) throws Exception {
    HttpURLConnection request = (HttpURLConnection) new URI(base + path).toURL().openConnection();
    // Redirects are not followed, so a 3xx reply reaches the caller as a non-2xx status.
    request.setInstanceFollowRedirects(false);
    request.setRequestMethod("POST");
    request.setRequestProperty("X-TalvoRa-Token", token);
    request.setConnectTimeout(10_000);
    request.setReadTimeout(10_000);
    request.setUseCaches(false);
    return request;
  }

  /**
   * Sends an empty POST, maps 401, 409, 404 and other non-2xx statuses to user messages, and
   * requires "ok": true in the JSON body.
   */
  private JSONObject postJson(String path) throws Exception {
    if (stopping.get()) throw new IOException();
    HttpURLConnection request = open(path);
    // Published so finish can abort the request; the finally block clears it only if it still
    // holds this request.
    connection = request;
    try {
      if (stopping.get()) throw new IOException();
      request.setDoOutput(true);
      request.setFixedLengthStreamingMode(0);
      request.getOutputStream().close();
      int status = request.getResponseCode();
      if (status == 401)
        throw new CaptureFailure(
          "Connection expired. Connect to your Display again.",
          true
        );
      if (status == 409)
        throw new CaptureFailure(
          "Phone audio is not supported on this Display. Your current music and pictures have been kept.",
          false
        );
      if (status == 404)
        throw new CaptureFailure(
          "This TalvoRa server does not support phone audio yet. Update the home server first.",
          false
        );
      if (status < 200 || status >= 300)
        throw new CaptureFailure(
          "The Display rejected phone audio sharing (HTTP " + status + ").",
          false
        );
      try (InputStream input = request.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        int count;
        while ((count = input.read(buffer)) != -1) {
          // Checked before writing, so a body over 65,536 bytes fails with an IOException and the
          // generic connection message.
          if (output.size() + count > 65_536) throw new IOException();
          output.write(buffer, 0, count);
        }
        JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        if (!payload.optBoolean("ok"))
          throw new CaptureFailure(
            "The Display could not start phone audio sharing.",
            false
          );
        return payload;
      }
    } finally {
      request.disconnect();
      if (connection == request) connection = null;
    }
  }

  private void reportStarted(String id) {
    // The receiver is touched only on the main thread, as in finish; if stopping has begun,
    // finish's queued reply sends the cancel result instead.
    main.post(() -> {
      if (receiver == null || stopping.get()) return;
      Bundle result = new Bundle();
      result.putString("id", id);
      receiver.send(Activity.RESULT_OK, result);
      receiver = null;
    });
  }

  /**
   * Sent from its own thread without waiting for the outcome; errors are ignored. Without a
   * session id there is nothing to stop.
   */
  private void stopServerAsync() {
    String id = sessionId;
    if (id == null || !serverStopSent.compareAndSet(false, true)) return;
    new Thread(() -> {
      HttpURLConnection request = null;
      try {
        request = open("/api/music/cast/" + id + "/stop");
        request.setDoOutput(true);
        request.setFixedLengthStreamingMode(0);
        request.getOutputStream().close();
        request.getResponseCode();
      } catch (Exception ignored) {
      } finally {
        if (request != null) request.disconnect();
      }
    }, "TalvoRa-stop-playback").start();
  }

  private void finish(String error, boolean unauthorized) {
    // The first caller wins; later calls, including the one from onDestroy, return at once.
    if (!stopping.compareAndSet(false, true)) return;
    if (current == this) {
      lastError = error;
      lastUnauthorized = unauthorized;
    }
    active = false;
    synchronized (this) {
      AudioRecord capturedRecorder = recorder;
      recorder = null;
      if (capturedRecorder != null) {
        try {
          capturedRecorder.stop();
        } catch (RuntimeException ignored) {
        }
        capturedRecorder.release();
      }
    }
    HttpURLConnection capturedConnection = connection;
    connection = null;
    // Disconnected on a new thread, off the calling thread, which may be the main thread.
    if (capturedConnection != null) new Thread(capturedConnection::disconnect, "TalvoRa-close-playback").start();
    MediaProjection capturedProjection = projection;
    projection = null;
    if (capturedProjection != null) {
      try {
        capturedProjection.stop();
      } catch (RuntimeException ignored) {
      }
    }
    stopServerAsync();
    // Runs on the main thread: removes the watchdog, unregisters the network callback, replies to
    // a waiting caller, and leaves the foreground. current is cleared last, so isRunning stays
    // true until here.
    main.post(() -> {
      main.removeCallbacks(watchdog);
      if (connectivity != null && networkCallback != null) {
        try {
          connectivity.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
        }
        networkCallback = null;
      }
      if (receiver != null) {
        Bundle result = new Bundle();
        result.putString(
          "error",
          error == null ? "Phone audio sharing was stopped." : error
        );
        result.putBoolean("unauthorized", unauthorized);
        receiver.send(Activity.RESULT_CANCELED, result);
        receiver = null;
      }
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      if (current == this) current = null;
    });
  }

  @Override
  public void onDestroy() {
    // Covers a service that is destroyed without any earlier stop.
    finish(null, false);
    super.onDestroy();
  }

  /**
   * Carries the user-facing message and whether the server answered 401, which finish stores as
   * lastUnauthorized.
   */
  private static class CaptureFailure extends Exception {
    final boolean unauthorized;

    CaptureFailure(String message, boolean unauthorized) {
      super(message);
      this.unauthorized = unauthorized;
    }
  }
}
