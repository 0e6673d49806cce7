/*
 * One class plays two roles, chosen by what store holds. As the channel bridge, it reports
 * notification status from the permission and the "asked" flag in SharedPreferences. Through
 * sendToken, it lazily builds a second instance whose store is an IdStoreImpl kept in a no-backup
 * file. That client's retryToken sends an Rpc request. A worker thread then blocks on each
 * PendingTask in turn before answering the channel.
 */
package app.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.plugin.MultiCallback;
import calls.ChannelResult;
import com.google.android.gms.cloudmessaging.Rpc;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import installations.IdPersistence;
import installations.IdStore;
import installations.IdStoreImpl;
import java.io.File;
import notifications.NotificationHelper;
import tasks.PendingTask;

/**
 * The push channel's bridge (store: the app's SharedPreferences) or its token client (store: an
 * installations.IdStore).
 */
public final class MessagingBridge {
    public final Activity host;
    public final Object store;
    public ChannelResult pendingResult;
    public String pendingTap;
    /**
     * The token client, made on the first sendToken call and reused by later ones.
     */
    private MessagingBridge client;

    public MessagingBridge(Activity host, Object store) {
        this.host = host;
        this.store = store;
    }

    public static boolean isAvailable() {
        return GoogleApiAvailabilityLight.isGooglePlayServicesAvailable() == GoogleApiAvailabilityLight.SUCCESS;
    }

    /** Answers the push token from a background thread, or null when it can't be had. */
    public void sendToken(ChannelResult result) {
        if (client == null)
            client = new MessagingBridge(host, new IdStoreImpl(
                    new IdPersistence(new File(host.getNoBackupFilesDir(), "installation_id"))));
        MessagingBridge client = this.client;
        new Thread(() -> {
            String token = null;
            try {
                PendingTask task = await(client.retryToken());
                task = await((PendingTask) new MultiCallback(client, 16).getTaskResult(task));
                token = (String) new MultiCallback(client, 0).getTaskResult(task);
            } catch (Exception e) {
                Log.w("MessagingBridge", "No push token", e);
            }
            // Reached after a failure too, so the channel is always answered, with null in that
            // case.
            result.success(token);
        }).start();
    }

    private static PendingTask await(PendingTask task) throws InterruptedException {
        synchronized (task.lock) {
            // Loops against spurious wakeups; whatever completes the task has to set complete
            // under task.lock and notify on it.
            while (!task.complete)
                task.lock.wait();
        }
        return task;
    }

    public String status() {
        // "granted" needs the runtime permission on API 33 and up (older versions have no such
        // permission) plus notifications enabled for the app.
        if ((Build.VERSION.SDK_INT < 33
                || host.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0)
                && new NotificationHelper(host).manager.areNotificationsEnabled())
            return "granted";
        // Otherwise the answer is "denied" once the "asked" flag is stored, and "prompt" before
        // that.
        return ((SharedPreferences) store).getBoolean("asked", false) ? "denied" : "prompt";
    }

    /** A new token request for the current installation id (the client's). */
    public PendingTask retryToken() {
        Bundle request = new Bundle();
        request.putString("appid", ((IdStore) store).getId());
        return Rpc.send(request);
    }
}
