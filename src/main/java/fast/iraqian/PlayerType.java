package fast.iraqian;

/**
 * The kind of player the service runs (the PLAYER_TYPE extra is its ordinal).
 */
public enum PlayerType {
    /**
     * The extra holds the ordinal, so reordering constants changes what a sent value means.
     */
    STREAM
}
