/*
 * Holds the shared EmptyToken, created once when this class initialises.
 */
package fast.iraqian;

final class EmptyTokenHolder {
    public static final EmptyToken EMPTY = new EmptyToken((byte) 0);
}
