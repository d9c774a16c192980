package fast.iraqian;

/**
 * What happens at the end of a track or the playlist; stored by name under REPEAT_MODE.
 */
public enum RepeatMode {
    /**
     * Saved by name, so renaming a constant loses the stored setting.
     */
    OFF, ONE_TRACK, ALL_TRACKS
}
