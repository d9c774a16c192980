/*
 * Marker type with a private constructor; the package-private byte overload ignores its byte.
 */
package fast.iraqian;

public final class EmptyMarker {
    private EmptyMarker() {}

    EmptyMarker(final byte marker) { this(); }
}
