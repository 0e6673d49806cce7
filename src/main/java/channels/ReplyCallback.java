/*
 * Receives the reply to a key event that was sent.
 */
package channels;

public interface ReplyCallback {
    void onKeyEventReply(Object reply);
}
