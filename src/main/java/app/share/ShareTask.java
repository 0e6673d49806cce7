/*
 * Carries one piece of share work for an executor. The intent constructor pairs with kind 6 and
 * hands the intent to saveShare. The call constructor's work answers "next" with loadDraft's
 * result and treats any other method as removing the draft named by id.
 */
package app.share;

import android.content.Intent;

import java.io.File;

import calls.ChannelCall;
import calls.ChannelResult;
import files.FileUtils;

/** Share work run on IncomingShareHandler's executor: kind 6 saves a shared intent, kind 0 answers a channel call. */
public final class ShareTask implements Runnable {
    public final int kind;
    public final Object input;
    public final IncomingShareHandler handler;
    public final String id;
    public final ChannelResult result;

    /**
     * For a channel call; id names the draft that a method other than "next" removes.
     */
    public ShareTask(ChannelCall call, IncomingShareHandler handler, String id, ChannelResult result, int kind) {
        this.kind = kind;
        this.input = call;
        this.handler = handler;
        this.id = id;
        this.result = result;
    }

    public ShareTask(int kind, IncomingShareHandler handler, Intent intent) {
        this.kind = kind;
        this.input = intent;
        this.handler = handler;
        this.id = null;
        this.result = null;
    }

    @Override
    public void run() {
        switch (kind) {
            // Kind 6 answers no result; a failure in saveShare propagates out of run.
            case 6:
                handler.saveShare((Intent) input);
                break;
            default:
                // Every call is answered, also when the drafts can't be read.
                try {
                    if (((ChannelCall) input).method.equals("next")) {
                        result.success(handler.loadDraft());
                    } else {
                        // Only a draft named by a UUID is removed, so no other path is reached.
                        if (IncomingShareHandler.isUuid(id))
                            FileUtils.deleteRecursively(new File(handler.draftsDir, id));

                        result.success(null);
                    }
                } catch (Exception e) {
                    // The message is null when the exception carries none.
                    result.error("share", e.getMessage(), null);
                }
                break;
        }
    }
}
