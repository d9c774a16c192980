package fast.iraqian;

/**
 * Refreshes the track info dialog: removes dialog 3, fills the info fields from the stream's
 * metadata, then shows dialog 2 and the item's title.
 */
final class Audio64955StreamInfoShower implements Runnable {

	final Audio64955 audio;
	final AudioItem item;
	final TrackMetadata metadata;

	Audio64955StreamInfoShower(Audio64955 audio, AudioItem item, TrackMetadata metadata) {
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown so the two never stack.
		audio.removeDialog(3);
		audio.setStreamTrackInfo(this.item, this.metadata);
		// The flag is set after the fields are filled and before showDialog(2).
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// Runs last, after showDialog(2), with the item's title rather than the stream's song
		// title.
		audio.setTrackTitle( item.getTitle() );
	}
}
