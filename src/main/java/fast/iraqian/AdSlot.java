package fast.iraqian;

/**
 * Where a banner goes in a screen's content layout.
 */
public enum AdSlot {
    /**
     * BOTTOM is the only slot, so every banner goes below the content.
     */
    BOTTOM
}
