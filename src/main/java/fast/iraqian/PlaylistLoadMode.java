package fast.iraqian;

/**
 * How a playlist is loaded.
 */
public enum PlaylistLoadMode {
    AUTOMATIC
}
