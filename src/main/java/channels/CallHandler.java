/*
 * Handles one channel call and answers it through result.
 */
package channels;

public interface CallHandler {
    void onMethodCall(calls.ChannelCall call, calls.ChannelResult result);
}
