/*
 * Builds four tables of its own with the same numbering as EnumSwitchMaps. Each one translates an
 * enum constant's ordinal into a stable case number that does not shift when constants are
 * reordered. For example, RepeatMode.ALL_TRACKS maps to 3 and PlayOrder.SHUFFLE to 2. Each array
 * is sized from values().length, so slots for unlisted constants stay 0.
 */
package fast.iraqian;

final class EnumSwitchMaps2
{
    EnumSwitchMaps2() {}

	static final int[] $SwitchMap$fast$iraqian$PlayOrder = new int[PlayOrder.values().length];
	static final int[] $SwitchMap$fast$iraqian$PlaylistStatus;
	static final int[] $SwitchMap$fast$iraqian$PlayerState;
	static final int[] $SwitchMap$fast$iraqian$RepeatMode;

	static {
		// Wrapping every assignment in its own try means a constant that no longer exists affects
		// only its own entry; the rest of the table is still filled.
		try {
			$SwitchMap$fast$iraqian$PlayOrder[PlayOrder.SEQUENTIAL.ordinal()] = 1;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlayOrder[PlayOrder.SHUFFLE.ordinal()] = 2;
		} catch (NoSuchFieldError err) {}
		$SwitchMap$fast$iraqian$PlaylistStatus = new int[PlaylistStatus.values().length];
		try {
			$SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
		} catch (NoSuchFieldError err) {}
		$SwitchMap$fast$iraqian$PlayerState = new int[PlayerState.values().length];
		try {
			$SwitchMap$fast$iraqian$PlayerState[PlayerState.Preparing.ordinal()] = 1;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlayerState[PlayerState.Stopped.ordinal()] = 2;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlayerState[PlayerState.Playing.ordinal()] = 3;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$PlayerState[PlayerState.Paused.ordinal()] = 4;
		} catch (NoSuchFieldError err) {}
		$SwitchMap$fast$iraqian$RepeatMode = new int[RepeatMode.values().length];
		try {
			$SwitchMap$fast$iraqian$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
		} catch (NoSuchFieldError err) {}
		try {
			$SwitchMap$fast$iraqian$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
		} catch (NoSuchFieldError err) {}
	}
}
