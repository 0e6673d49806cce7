/*
 * Process-wide camera executors: one ordered callback executor and one cached pool for background
 * work, each made once at class load and shared by every caller.
 */
package cameracore;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import executors.CallbackExecutor;

public final class CameraExecutors {
    private static final CallbackExecutor callbacks = new CallbackExecutor();
    private static final Executor background = Executors.newCachedThreadPool();

    public static CallbackExecutor callbackExecutor() {
        return callbacks;
    }

    public static Executor backgroundExecutor() {
        return background;
    }
}
