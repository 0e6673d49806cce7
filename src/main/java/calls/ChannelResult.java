/*
 * Carries one call's outcome back to the host as a value, an error or unimplemented.
 */
package calls;

/** The answer to one channel call: exactly one of these is called. */
public interface ChannelResult {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
