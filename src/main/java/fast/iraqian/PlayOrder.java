package fast.iraqian;

/**
 * The order a playlist plays its tracks in; stored by name under PLAYLIST_MODE.
 */
public enum PlayOrder {
    /**
     * Saved playlists store the name and are read back with valueOf, so renaming a constant breaks
     * loading them.
     */
    SEQUENTIAL, SHUFFLE
}
