/*
 * Throws IllegalStateException with the message when a condition is false; checkState only
 * delegates.
 */
package checks;

public final class Checks {
    public static void check(String message, boolean value) {
        if (!value)
            throw new IllegalStateException(message);
    }

    public static void checkState(String message, boolean value) {
        check(message, value);
    }
}
