/*
 * The app's Application class, holding one process-wide static flag.
 */
package ai.potom.app;

import android.app.Application;

public class PotomApplication extends Application {
    /** Lets "register" go on when Google Play services are missing. */
    public static boolean pushEnabled;
}
