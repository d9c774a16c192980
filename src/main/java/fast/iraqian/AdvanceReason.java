package fast.iraqian;

/**
 * Why a playlist moves to its next track: the Next button, or the end of a track.
 */
public enum AdvanceReason {
    /**
     * Reordering these constants changes their ordinal() values and their compareTo order.
     */
    MANUAL, AUTOMATIC
}
