/*
 * One incoming channel call: its method name and its arguments.
 */
package calls;

public final class ChannelCall {
    public final Object method;
    public final Object arguments;

    public ChannelCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
