/*
 * Throws IllegalStateException from checkState when the passed condition is false, and does
 * nothing otherwise.
 */
package xin.lance.android.utils;

/**
 * Simple static methods to be called at the start of your own methods to verify correct state.
 */
public final class Preconditions {

    /**
     * Ensures the truth of an expression involving the state of the calling instance, but not involving any parameters to the calling method.
     *
     * @param expression
     *            a boolean expression
     * @param errorMessage
     *            the exception message to use if the check fails
     * @throws IllegalStateException
     *             if {@code expression} is false
     */
    public static void checkState(boolean expression,
                                  Object errorMessage) {
        if (!expression) {
            // String.valueOf turns a null message into the text "null", and toString is called on
            // any other message object only when the check fails.
            throw new IllegalStateException(String.valueOf(errorMessage));
        }
    }

}
