/*
 * Bundles many unrelated callback roles into one class. Each interface method either has a single
 * behaviour or switches on kind, then casts target to the type that case expects, so a kind paired
 * with the wrong target fails with ClassCastException. kind and target are final and are the only
 * state. The behaviours include a gzip JSON POST that maps connection and encoding failures to
 * status responses, camera image and session callbacks, a camera shutdown that releases every
 * repository camera before completing, a push-token method channel, and task continuations that
 * retry or decode registration results. Some cases build further MultiCallback instances with
 * other kinds, such as the kind-23 repository deinit source.
 */
package app.plugin;

import ai.potom.app.PotomApplication;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.credentials.playservices.CredentialProviderPlayServicesImpl;

import app.share.FunctionCallback;
import app.share.IncomingShareHandler;
import app.share.MessagingBridge;
import app.share.ReadyTask;
import app.share.ShareTask;
import app.share.ValueCallback;
import app.share.VoidCallback;

import cameracore.CaptureError;
import cameracore.ImageQueue;
import cameracore.RotationTracker;
import cameracore.StateObserver;

import cameraimpl.ImageAvailableListener;
import cameraimpl.ImageSource;
import cameraimpl.SessionBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import jobs.WorkJobBase;

import org.json.JSONException;
import org.json.JSONObject;

import video.StreamStateHolder;
import video.VideoCaptureHost;

public final class MultiCallback
    implements completion.FutureSource,
        channels.CallHandler,
        tasks.CompletionListener,
        futureutils.AsyncTransform,
        functions.ValueMapper,
        StateObserver,
        ImageAvailableListener,
        tasks.ResultContinuation,
        tasks.ValueListener,
        channels.ReplyCallback {
  // Selects which of the callback behaviours this instance performs.
  public final int kind;
  /**
   * Object that each behaviour casts to its own type; the type it must have depends on kind and on
   * which interface method is called.
   */
  public final Object target;

  /**
   * Fixes kind 8, so attachCompleter takes the stream-update branch for this SessionBuilder; host
   * is not stored.
   */
  public MultiCallback(VideoCaptureHost host, SessionBuilder target) {
    this.kind = 8;
    this.target = target;
  }

  /**
   * kind must match the type of target that the interface method later called expects, or that
   * method's cast throws.
   */
  public MultiCallback(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public futures.ChainableFuture apply(Object input) {
    // Passes input to the function callback and casts its return value to a chainable future; any
    // other return type throws ClassCastException.
    return (futures.ChainableFuture) ((FunctionCallback) this.target).invoke(input);
  }

  @Override
  public void setState(cameracore.StreamState state) {
    ((StreamStateHolder) this.target).state = state;
  }

  /**
   * Sends one batch as a gzip-compressed JSON POST and turns the outcome into a response holding
   * the status code, an optional redirect URL and a wait time. Connection or encoding failures
   * during the write phase become 500 or 400 responses instead of exceptions, but IOExceptions
   * while reading the status or the body reach the caller.
   */
  public transport.BackendResponse upload(requests.RequestHolder request) throws IOException {
    transport.BackendResponse response;
    cct.CctBackend backend = (cct.CctBackend) this.target;
    URL requestUrl = request.url;
    String requestTag = logging.Logging.tag("CctTransportBackend");
    if (Log.isLoggable(requestTag, Log.INFO)) {
      Log.i(
          requestTag,
          String.format(
              "Making request to: %s", requestUrl));
    }
    HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
    // The connect timeout is fixed at 30 seconds, while the read timeout comes from the backend.
    connection.setConnectTimeout(30000);
    connection.setReadTimeout(backend.readTimeout);
    connection.setDoOutput(true);
    // Redirects are not followed; a 302, 301 or 307 is returned to the caller together with its
    // Location.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty(
        "User-Agent",
        String.format(
            "datatransport/%s android/",
            "3.1.9"));

    connection.setRequestProperty("Content-Encoding", "gzip");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setRequestProperty("Accept-Encoding", "gzip");
    String apiKey = request.apiKey;
    // The key header is only sent when the request carries a key.
    if (apiKey != null) {
      connection.setRequestProperty("X-Goog-Api-Key", apiKey);
    }
    // Closing is done by hand: the gzip stream closes before the raw output stream, and a close
    // error raised during an earlier failure is added as suppressed so it does not hide that
    // failure.
    try {
      OutputStream outputStream = connection.getOutputStream();
      try {
        GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(outputStream);
        try {
          payload.BatchRequest body = request.body;
          json.EncoderConfig config = backend.encoder.config;
          json.ObjectJsonWriter jsonWriter =
              new json.ObjectJsonWriter(
                  new BufferedWriter(new OutputStreamWriter(gZIPOutputStream)),
                  config.objectEncoders,
                  config.valueEncoders,
                  config.fallbackEncoder,
                  config.ignoreNulls);
          jsonWriter.add(body);
          jsonWriter.finish();
          // The flush moves the buffered writer's characters into the gzip stream before that
          // stream is closed, and closing a GZIPOutputStream writes its trailer; dropping either
          // step sends an incomplete body.
          jsonWriter.writer.flush();
        } catch (Throwable writeError) {
          try {
            gZIPOutputStream.close();
          } catch (Throwable closeError) {
            writeError.addSuppressed(closeError);
          }
          throw writeError;
        }
        gZIPOutputStream.close();
      } catch (Throwable streamError) {
        if (outputStream != null) {
          try {
            outputStream.close();
          } catch (Throwable closeError) {
            streamError.addSuppressed(closeError);
          }
        }
        throw streamError;
      }
      if (outputStream != null) {
        outputStream.close();
      }
    } catch (ConnectException
        | UnknownHostException e) {
      logging.Logging.error(
          "CctTransportBackend",
          "Couldn't open connection, returning with 500",
          e);
      response = new transport.BackendResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, null, 0L);

      return response;
    } catch (encoders.EncodingFailure |
        IOException e) {
      logging.Logging.error(
          "CctTransportBackend",
          "Couldn't encode request, returning with 400",
          e);
      response = new transport.BackendResponse(HttpURLConnection.HTTP_BAD_REQUEST, null, 0L);

      return response;
    }
    // getResponseCode can still throw IOException, and nothing here catches it.
    int responseCode = connection.getResponseCode();
    String statusTag = logging.Logging.tag("CctTransportBackend");
    if (Log.isLoggable(statusTag, Log.INFO)) {
      Log.i(statusTag, String.format("Status Code: %d", responseCode));

    }
    logging.Logging.debugFormat(
        "CctTransportBackend", "Content-Type: %s", connection.getHeaderField("Content-Type"));
    logging.Logging.debugFormat(
        "CctTransportBackend", "Content-Encoding: %s", connection.getHeaderField("Content-Encoding"));
    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
        || responseCode == 307) {
      URL url = new URL(
          connection.getHeaderField("Location"));
      response =
          new transport.BackendResponse(responseCode, url, 0L);
      return response;
    }
    // Any other status, including 2xx codes other than 200, returns the code with no URL and zero
    // wait, and the body is never read.
    if (responseCode != HttpURLConnection.HTTP_OK) {
      response = new transport.BackendResponse(responseCode, null, 0L);
      return response;
    }
    InputStream inputStream = connection.getInputStream();
    try {
      // The body is unzipped only when the server labels it gzip; otherwise it is parsed as sent.
      InputStream gZIPInputStream =
          "gzip".equals(connection.getHeaderField("Content-Encoding"))
              ? new GZIPInputStream(inputStream)
              : inputStream;

      try {
        // Only the nextRequestWaitMillis value of the parsed body is kept, and it becomes the
        // response's third field.
        long nextRequestMillis =
            payload.LogResponse.parse(
                    new BufferedReader(
                        new InputStreamReader(gZIPInputStream)))
                .nextRequestWaitMillis;

        response =
            new transport.BackendResponse(
                responseCode,
                null,
                nextRequestMillis);
      } catch (Throwable readError) {
        if (gZIPInputStream != null) {
          try {
            gZIPInputStream.close();
          } catch (Throwable closeError) {
            readError.addSuppressed(closeError);
          }
        }
        throw readError;
      }
      if (gZIPInputStream != null) {
        gZIPInputStream.close();
      }
    } catch (Throwable responseError) {
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (Throwable closeError) {
          responseError.addSuppressed(closeError);
        }
      }
      throw responseError;
    }
    if (inputStream != null) {
      inputStream.close();
    }
    return response;
  }

  /**
   * Ignores kind; target must be a Disposer.
   */
  public void release() {
    ((disposal.Disposer) this.target).dispose();
  }

  @Override
  public void accept(Object obj) {
    switch (this.kind) {
      case 3:
        ((FunctionCallback) this.target).invoke(obj);
        break;
      case 25:
        CredentialProviderPlayServicesImpl.$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(
            (credentials.CredentialSuccessHandler) this.target, obj);
        break;
      case 26:
        CredentialProviderPlayServicesImpl.$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(
            (credentials.CredentialErrorHandler) this.target, obj);
        break;
      case 27:
        CredentialProviderPlayServicesImpl.$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(
            (credentials.CredentialTaskHandler) this.target, obj);
        break;
      default:
        ((ValueCallback) this.target).invoke(obj);
        break;
    }
  }

  @Override
  public Object transform(Object instance) {
    switch (this.kind) {
      case 6:
        return (Void) ((VoidCallback) this.target).invoke(instance);
      default:
        return ((runners.LongMapper) this.target).map((Long) instance);
    }
  }

  @Override
  public void onImageAvailable(ImageSource source) {
    switch (this.kind) {
      case 11:
        ImageQueue queue = (ImageQueue) this.target;
        // pending is raised under the queue lock before onImage runs, so the count already
        // includes this image when the queue handles it.
        synchronized (queue.lock) {
          queue.pending++;
        }
        queue.onImage(source);
        break;
      default:
        capture.CaptureProcessor processor = (capture.CaptureProcessor) this.target;
        cameracore.ImageFrame latestImage = null;
        try {
          // A null frame and an IllegalStateException are handled alike: each reports a failure
          // with error code 2 for the current request, and nothing is reported when no request is
          // active.
          latestImage = source.acquireLatestImage();
          logging.Logging.debug(
              "CaptureNode",
              "OnImageAvailableListener: mCurrentRequest ID = "
                  + (processor.currentRequest == null
                  ? null
                  : Integer.valueOf(
                      processor.currentRequest.requestId))
                  + ", image.isNull = "
                  + (latestImage == null));
          if (latestImage != null) {
            processor.onImage(latestImage);
          } else if (processor.currentRequest != null) {
            int requestId = processor.currentRequest.requestId;
            CaptureError captureError = new CaptureError(2, "Failed to acquire latest image", null);
            processor.onFailure(
                new imagecapture.CaptureFailure(requestId, captureError));
          }
        } catch (IllegalStateException illegalStateException) {
          if (processor.currentRequest != null) {
            int requestId = processor.currentRequest.requestId;
            CaptureError captureError =
                new CaptureError(2, "Failed to acquire latest image", illegalStateException);
            processor.onFailure(
                new imagecapture.CaptureFailure(requestId, captureError));
          }
        }
        break;
    }
  }

  @Override
  public void onMethodCall(calls.ChannelCall call, calls.ChannelResult result) {
    switch (this.kind) {
      case 2:
        MessagingBridge bridge = (MessagingBridge) this.target;
        // Two flags live here: off marks the user as unregistered, and asked records that the
        // permission prompt was shown.
        SharedPreferences sharedPreferences = (SharedPreferences) bridge.store;
        switch ((String) call.method) {
          case "register":
            Activity activity = bridge.host;
            // When both availability checks fail, register answers null instead of a token.
            if (!MessagingBridge.isAvailable() && !PotomApplication.pushEnabled) {
              result.success(null);
              break;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                    == PackageManager.PERMISSION_GRANTED) {
              // Below API 33 no runtime permission is needed; even with the permission, disabled
              // notifications make register answer null.
              if (!new notifications.NotificationHelper(activity).manager.areNotificationsEnabled()) {
                result.success(null);
                break;
              } else {
                // off is cleared before the token is sent, which also lets later current calls
                // report a token.
                sharedPreferences.edit().putBoolean("off", false).apply();
                bridge.sendToken(result);
                break;
              }
            } else {
              // Only one result waits for the permission prompt: an earlier waiting result is
              // answered with null before this one replaces it, so the earlier call is not left
              // unanswered.
              calls.ChannelResult pendingResult = bridge.pendingResult;
              if (pendingResult != null) {
                pendingResult.success(null);
              }
              bridge.pendingResult = result;
              sharedPreferences.edit().putBoolean("asked", true).apply();
              activity.requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 4310);
              break;
            }
          case "unregister":
            // unregister sets off but still replies through sendToken.
            sharedPreferences.edit().putBoolean("off", true).apply();
            bridge.sendToken(result);
            break;
          case "current":
            // current answers null when off is set or status is not granted, so a token comes back
            // only when both allow it.
            if (sharedPreferences.getBoolean("off", false)
                || !bridge.status().equals("granted")) {
              result.success(null);
              break;
            } else {
              bridge.sendToken(result);
              break;
            }
          case "status":
            result.success(bridge.status());
            break;
          case "takePendingTap":
            // The stored tap is handed out once and then cleared, so a second call gets null.
            result.success(bridge.pendingTap);
            bridge.pendingTap = null;
            break;
          default:
            result.notImplemented();
            break;
        }
        break;
      default:
        IncomingShareHandler shareHandler = (IncomingShareHandler) this.target;
        String method = (String) call.method;
        // Arguments that are not a String become a null id.
        String id = call.arguments instanceof String ? (String) call.arguments : null;
        // Only next and remove are accepted; the ShareTask receives result and runs on the shared
        // executor, so this method does not reply for those methods.
        if (method.equals("next") || method.equals("remove")) {
          IncomingShareHandler.executor.execute(
              new ShareTask(call, shareHandler, id, result, 0));
        } else {
          result.notImplemented();
        }

        break;
    }
  }

  @Override
  public void onKeyEventReply(Object reply) {
    MultiCallback channel = (MultiCallback) this.target;
    boolean handled = false;
    if (reply != null) {
      try {
        handled = ((JSONObject) reply).getBoolean("handled");
      } catch (JSONException e) {
        StringBuilder message =
            new StringBuilder()
                .append("Unable to unpack JSON message: ")
                .append(e);

        Log.e("KeyEventChannel", message.toString());
      }
    }
    ((keys.KeyEventResponder) channel.target).onHandled(handled);
  }

  @Override
  public void onComplete(tasks.PendingTask task) {
    switch (this.kind) {
      case 18:
        messaging.IntentCompletion.complete((Intent) this.target);
        break;
      case 19:
        ((messaging.IntentTask) this.target).completion.setResult(null);
        break;
      default:
        ((ScheduledFuture) this.target).cancel(false);
        break;
    }
  }

  @Override
  public Object attachCompleter(completion.CompletionHandle completer) {
    Object description;
    switch (this.kind) {
      case 0:
        // Kind 0 wraps the completer in a kind-8 FunctionCallback and registers it with the job's
        // completion.
        FunctionCallback completionCallback = new FunctionCallback(completer, 8);

        WorkJobBase completionHandler = (WorkJobBase) this.target;

        completionHandler.onCompletion(completionCallback);
        description = "Job.asListenableFuture";
        break;
      case 8:
        final SessionBuilder camera =
            (SessionBuilder) this.target;
        // The completer's hash code is both the stream-update option value and part of the
        // returned description; a hash of 6699 gives
        // androidx.camera.video.VideoCapture.streamUpdate[0x1a2b].
        final Integer option = completer.hashCode();
        camera.captureConfig.options
            .values.put("androidx.camera.video.VideoCapture.streamUpdate", option);
        // The observer and the cancel task share one ready flag, so both see the same value.
        AtomicBoolean ready = new AtomicBoolean(false);
        final video.StreamReadyObserver readyObserver =
            new video.StreamReadyObserver(ready, completer, camera);
        ReadyTask onReady =
            new ReadyTask(ready, camera, readyObserver, 2);
        executors.CallbackExecutor executor = cameracore.CameraExecutors.callbackExecutor();
        completion.CancelFuture future = completer.cancellation;
        // The cancel task is only attached when the completer has a cancellation future.
        if (future != null) {
          future.addListener(onReady, executor);
        }
        camera.captureConfig.addCallback(readyObserver);

        description =
            String.format(
                "%s[0x%x]", "androidx.camera.video.VideoCapture.streamUpdate", completer.hashCode());
        break;
      case 10:
        futures.ChainableFuture deinitFuture;
        cameracore.CameraSystem cameraSystem =
            (cameracore.CameraSystem) this.target;
        // Kind 10 shuts down in order: the scheduler stops, rotation tracking resets, cameras are
        // released, and the completer goes to the shutdown task once deinit finishes.
        cameraSystem.scheduler.shutdown();
        // The tracker is only reset if it has been created; under its lock the reset disables the
        // orientation listener, drops the listeners and sets rotation to -1.
        if (cameraSystem.rotationTracker.isCreated()) {
          RotationTracker tracker = cameraSystem.rotationTracker.getValue();
          synchronized (tracker.lock) {
            tracker.orientationListener.disable();
            tracker.listeners.clear();
            tracker.rotation = -1;
          }
        }
        // Release the cameras in the CameraRepository.
        cameraimpl.CameraRepository cameraRepository = cameraSystem.repository;
        synchronized (cameraRepository.lock) {
          // With no cameras, an existing deinit future is reused, or else an already complete null
          // future is used, so shutdown still proceeds.
          if (cameraRepository.cameras.isEmpty()) {
            deinitFuture =
                cameraRepository.deinitFuture == null
                    ? futureutils.ImmediateFutures.nullFuture
                    : cameraRepository.deinitFuture;
          } else {
            // The deinit future is created once, from a kind-23 source that stores its completer
            // in the repository, and later calls reuse it.
            if (cameraRepository.deinitFuture == null) {
              cameraRepository.deinitFuture =
                  adapters.FutureAdapter.fromSource(
                      new MultiCallback(cameraRepository, 23));
            }
            // Cameras move to releasingCameras before the map is cleared; each release listener is
            // given the repository and its camera and runs when that release finishes.
            cameraRepository.releasingCameras.addAll(cameraRepository.cameras.values());
            for (cameraimpl.CameraUnit cameraUnit :
                cameraRepository.cameras.values()) {
              cameraUnit
                  .release()
                  .addListener(
                      new runners.PairRunnable(
                          19, cameraRepository, cameraUnit),
                      cameracore.CameraExecutors.callbackExecutor());
            }
            cameraRepository.cameras.clear();
            deinitFuture = cameraRepository.deinitFuture;
          }
        }
        // The shutdown task holds the completer and runs on the system executor after the deinit
        // future completes.
        capture.IndexedRunnable shutdownTask = new capture.IndexedRunnable(17, cameraSystem, completer);

        deinitFuture.addListener(
            shutdownTask, cameraSystem.executor);
        description = "CameraX shutdownInternal";
        break;
      case 14:
        ((AtomicReference) this.target).set(completer);
        description = "mReleasedFuture";
        break;
      case 23:
        cameraimpl.CameraRepository repository = (cameraimpl.CameraRepository) this.target;
        synchronized (repository.lock) {
          // Kind 23 stores the completer under the same repository lock that guards the cameras
          // map during shutdown.
          repository.deinitCompleter = completer;
        }
        description = "CameraRepository-deinit";
        break;
      default:
        // Any other kind queues a fetch on the background executor and labels it with the request
        // and the uptime in milliseconds; a request printing as R at uptime 5000 gives R
        // [fetch@5000].
        requests.RequestHolder fetchRequest = (requests.RequestHolder) this.target;
        runners.PairRunnable fetchTask = new runners.PairRunnable(23, fetchRequest, completer);

        cameracore.CameraExecutors.backgroundExecutor().execute(fetchTask);
        description = fetchRequest + " [fetch@" + SystemClock.uptimeMillis() + "]";
        break;
    }
    return description;
  }

  @Override
  public Object getTaskResult(tasks.PendingTask task) {
    try {
      switch (this.kind) {
        case 16:
          MessagingBridge bridge = (MessagingBridge) this.target;
          if (!task.succeeded()) {
            Throwable failure = task.failure();
            if (failure != null
                && !TextUtils.isEmpty(failure.getMessage())
                && failure.getMessage().contains("FID_ALREADY_USED:")) {
              Log.w(
                  "FirebaseMessaging",
                  "FID_ALREADY_USED Detected. Retrying with FID cache clearing!");
              ((installations.IdStoreImpl) bridge.store)
                  .persistence.getFile().delete();
              // The retry's task replaces the original, so the caller continues with the new
              // attempt.
              task = bridge.retryToken();
            }
          }
          return task;
        default:
          Object value;
          synchronized (task.lock) {
            // Reading an unfinished task is a state error. Then cancellation, IOException and
            // other failures are checked in that order; an IOException is thrown unchanged and
            // other errors are wrapped.
            checks.Checks.checkState("Task is not yet complete", task.complete);
            if (task.canceled) {
              throw new CancellationException("Task is already canceled.");
            }
            if (IOException.class.isInstance(task.error)) {
              throw IOException.class.cast(task.error);
            }
            if (task.error != null) {
              throw new tasks.TaskFailure(task.error);
            }
            value = task.result;
          }
          Bundle result = (Bundle) value;
          if (result != null) {
            // Keys are checked in order: registration_id, then unregistered, then error. A bundle
            // holding only error=RST raises INSTANCE_ID_RESET, and one with none of these keys is
            // logged and raises SERVICE_NOT_AVAILABLE.
            String token = result.getString("registration_id");
            if (token != null) {
              return token;
            }
            String unregistered = result.getString("unregistered");
            if (unregistered != null) {
              return unregistered;
            }
            String error = result.getString("error");
            if ("RST".equals(error)) {
              androidx.lifecycle.IoErrors.raise("INSTANCE_ID_RESET");
            } else if (error != null) {
              androidx.lifecycle.IoErrors.raise(error);
            } else {
              Log.w("FirebaseMessaging", "Unexpected response: " + result, new Throwable());
              androidx.lifecycle.IoErrors.raise("SERVICE_NOT_AVAILABLE");
            }
          } else {
            androidx.lifecycle.IoErrors.raise("SERVICE_NOT_AVAILABLE");
          }
          // null is returned only if the raise call returns without throwing.
          return null;
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
    // RuntimeException return type lets callers write throw rethrow(...).
    throw (T) thrown;
  }
}
