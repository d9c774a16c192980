/*
 * Builds four static tables, for PlayOrder, PlaylistStatus, PlayerState and RepeatMode. Each maps
 * a constant's ordinal to a fixed case number counting from 1. Each array has one slot per
 * constant of its enum. Every assignment sits in its own try block that catches NoSuchFieldError,
 * so a constant missing at run time skips only its own entry and the rest of the table still
 * fills.
 */
package fast.iraqian;

final class EnumSwitchMap {
    /**
     * The table is sized by values().length. Any constant not assigned below keeps the default 0,
     * which is none of the case numbers.
     */
    static final int[] $SwitchMap$fast$iraqian$PlayOrder = new int[PlayOrder.values().length];
    static final int[] $SwitchMap$fast$iraqian$PlaylistStatus;
    static final int[] $SwitchMap$fast$iraqian$PlayerState;
    static final int[] $SwitchMap$fast$iraqian$RepeatMode;

    static {
        try {
            // SEQUENTIAL maps to 1 and SHUFFLE to 2 whatever their ordinals are, so reordering the
            // enum's constants leaves these numbers unchanged.
            $SwitchMap$fast$iraqian$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
        } catch (NoSuchFieldError e1) {
        }
        try {
            $SwitchMap$fast$iraqian$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
        } catch (NoSuchFieldError e2) {
        }
        // The PlaylistStatus table numbers only the three error constants: ERROR_SAVING 1,
        // ERROR_LOADING 2 and ERROR_EXPANDING 3. Every other status keeps 0.
        $SwitchMap$fast$iraqian$PlaylistStatus = new int[PlaylistStatus.values().length];
        try {
            $SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError e3) {
        }
        try {
            $SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e4) {
        }
        try {
            $SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError e5) {
        }
        // PlayerState gets four entries, from Preparing as 1 through Paused as 4.
        $SwitchMap$fast$iraqian$PlayerState = new int[PlayerState.values().length];
        try {
            $SwitchMap$fast$iraqian$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        } catch (NoSuchFieldError e6) {
        }
        try {
            $SwitchMap$fast$iraqian$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        } catch (NoSuchFieldError e7) {
        }
        try {
            $SwitchMap$fast$iraqian$PlayerState[PlayerState.Playing.ordinal()] = 3;
        } catch (NoSuchFieldError e8) {
        }
        try {
            $SwitchMap$fast$iraqian$PlayerState[PlayerState.Paused.ordinal()] = 4;
        } catch (NoSuchFieldError e9) {
        }
        // RepeatMode runs OFF 1, ONE_TRACK 2 and ALL_TRACKS 3.
        $SwitchMap$fast$iraqian$RepeatMode = new int[RepeatMode.values().length];
        try {
            $SwitchMap$fast$iraqian$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        } catch (NoSuchFieldError e10) {
        }
        try {
            $SwitchMap$fast$iraqian$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        } catch (NoSuchFieldError e11) {
        }
        try {
            $SwitchMap$fast$iraqian$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        } catch (NoSuchFieldError e12) {
        }
    }
}
