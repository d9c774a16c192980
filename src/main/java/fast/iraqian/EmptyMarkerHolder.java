/*
 * Holds the shared EmptyMarker, created once when this class initialises.
 */
package fast.iraqian;

final class EmptyMarkerHolder {
    public static final EmptyMarker EMPTY = new EmptyMarker((byte) 0);
}
