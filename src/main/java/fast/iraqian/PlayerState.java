package fast.iraqian;

/**
 * The player's state, sent by name in the service's STATE_CHANGED broadcast.
 */
public enum PlayerState {
    /**
     * Receivers get the name, so they depend on these exact spellings.
     */
    Stopped, Preparing, Playing, Paused
}
