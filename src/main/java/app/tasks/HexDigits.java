/*
 * chars[n] gives the lowercase hex digit for n in 0 to 15, so chars[11] is 'b'.
 */
package app.tasks;

/**
 * The 16 lowercase hex digits, indexed by their value.
 */
public final class HexDigits {
    public static final char[] chars = "0123456789abcdef".toCharArray();
}
