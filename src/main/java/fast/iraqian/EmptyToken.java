/*
 * Token type with a private constructor; the package-private byte overload ignores its byte.
 */
package fast.iraqian;

public final class EmptyToken {
    private EmptyToken() {}

    EmptyToken(final byte marker) { this(); }
}
