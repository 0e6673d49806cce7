/*
 * Wires the app's two host channels when the activity is created: the share channel goes to an
 * IncomingShareHandler, and the push channel goes to the MessagingBridge through
 * MultiCallback(bridge, 2). Every launching or new intent first has its tap extra stored on the
 * bridge, then goes to the share handler. A permission answer for request code 4310 finishes the
 * bridge's pending result: a grant fetches the push token, and a denial answers null.
 */
package ai.potom.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import app.plugin.MultiCallback;
import app.share.IncomingShareHandler;
import app.share.MessagingBridge;
import calls.ChannelResult;
import host.Lifecycle;

/** The start: joins the share and push channels that the Flutter host calls. */
public class MainActivity extends Activity {
    public Lifecycle shareChannel;
    public Lifecycle pushChannel;
    public IncomingShareHandler shares;
    public MessagingBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareChannel = new Lifecycle("ai.potom.app/share");
        shares = new IncomingShareHandler(this, shareChannel);

        // The bridge must exist before handleIntent runs below, because a tap extra is written
        // into it.
        bridge = new MessagingBridge(this, getSharedPreferences("push", MODE_PRIVATE));
        pushChannel = new Lifecycle("ai.potom.app/push");
        pushChannel.addListener(new MultiCallback(bridge, 2));

        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent, not the one the activity
        // started with.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A tapped notification opens the app with its tap payload, kept for "takePendingTap".
        if (intent != null && intent.hasExtra("tap"))
            bridge.pendingTap = intent.getStringExtra("tap");

        shares.dispatchShare(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        ChannelResult result = bridge.pendingResult;
        // Empty results come at once for a request made while another is open: keep waiting.
        if (requestCode != 4310 || result == null || grantResults.length == 0)
            return;

        // Cleared before answering, so one pending result is answered only once.
        bridge.pendingResult = null;

        if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
            bridge.sendToken(result);
        else
            result.success(null);
    }
}
