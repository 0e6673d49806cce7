// Stand-in for Google Play services' push registration service: answers a token request for an
// installation id ("appid") with a Bundle computed from it, on its own thread.
package com.google.android.gms.cloudmessaging;

import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.UUID;

import tasks.PendingTask;
import tasks.TaskSource;

public final class Rpc {
    private static final ArrayDeque<Exception> failures = new ArrayDeque<>();

    /** Makes the next request fail with this exception; only tests call it. */
    public static synchronized void failNext(Exception failure) {
        failures.add(failure);
    }

    public static PendingTask send(Bundle request) {
        TaskSource source = new TaskSource();
        Exception failure;
        synchronized (Rpc.class) {
            failure = failures.poll();
        }
        new Thread(() -> {
            String id = request.getString("appid");
            Bundle reply = new Bundle();
            if (failure != null) {
                source.setException(failure);
                return;
            }
            if (id == null)
                reply.putString("error", "INVALID_PARAMETERS");
            else
                reply.putString("registration_id", id + ":" + UUID.nameUUIDFromBytes(id.getBytes()));
            source.setResult(reply);
        }).start();
        return source.task;
    }
}
