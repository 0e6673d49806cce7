/*
 * Holds a channel name and at most one call handler; invoke wraps each host call in a ChannelCall
 * and passes it, with its result, to that handler.
 */
package host;

import calls.ChannelCall;
import calls.ChannelResult;
import channels.CallHandler;

/** The app's method channel to its Flutter host: the host's calls reach the handler added last. */
public final class Lifecycle {
    public final String name;
    public CallHandler handler;

    public Lifecycle(String name) {
        this.name = name;
    }

    public void addListener(CallHandler handler) {
        // Replaces any earlier handler.
        this.handler = handler;
    }

    /** A call from the host; a channel with no handler answers notImplemented. */
    public void invoke(String method, Object arguments, ChannelResult result) {
        if (handler == null)
            result.notImplemented();
        else
            handler.onMethodCall(new ChannelCall(method, arguments), result);
    }
}
