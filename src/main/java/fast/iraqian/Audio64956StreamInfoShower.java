/*
 * Order matters in run: dialog 3 goes first, then the fields are filled and showingTrackInfo is
 * raised before dialog 2 is requested, and the title is set last.
 */
package fast.iraqian;

/**
 * Same as Audio64955StreamInfoShower, for the Audio64956 screen.
 */
final class Audio64956StreamInfoShower implements Runnable {

	final Audio64956 audio;
	final AudioItem item;
	final TrackMetadata metadata;

	Audio64956StreamInfoShower(Audio64956 audio, AudioItem item, TrackMetadata metadata) {
		this.audio = audio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.setStreamTrackInfo(this.item, this.metadata);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		audio.setTrackTitle( item.getTitle() );
	}
}
