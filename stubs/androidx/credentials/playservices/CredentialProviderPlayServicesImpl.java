// Stand-in for androidx.credentials' Play services provider: only the three lambda bodies that
// MultiCallback calls, each handing the value to its handler.
package androidx.credentials.playservices;

import credentials.CredentialErrorHandler;
import credentials.CredentialSuccessHandler;
import credentials.CredentialTaskHandler;

public final class CredentialProviderPlayServicesImpl {
    public static void $r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc(CredentialSuccessHandler handler, Object value) {
        handler.handle(value);
    }

    public static void $r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8(CredentialErrorHandler handler, Object error) {
        handler.handle(error);
    }

    public static void $r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y(CredentialTaskHandler handler, Object task) {
        handler.handle(task);
    }
}
