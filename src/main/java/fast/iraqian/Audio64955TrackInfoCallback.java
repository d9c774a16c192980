/*
 * Receives the loaded metadata for one track and copies it, with the item's title and description,
 * into the activity's track-info fields. It then clears the pending state and replaces dialog 3
 * with dialog 2.
 */
package fast.iraqian;

final class Audio64955TrackInfoCallback implements MetadataListener {

	final Audio64955 audio;
	final AudioItem item;

	Audio64955TrackInfoCallback(Audio64955 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onMetadataLoaded(MediaMetadata info) {
		this.audio.removeDialog(3);
		this.audio.pendingItem = null;

		this.audio.trackInfoTitle = this.item.getTitle();

		// Null metadata sets artist, album and year to empty strings, so values from an earlier
		// track are not shown.
		if (info != null) {
			this.audio.trackInfoArtist = info.getArtist();
            this.audio.trackInfoAlbum = info.getAlbum();
            this.audio.trackInfoYear = info.getYear();
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        this.audio.trackInfoShoutcast =  "";

        this.audio.trackInfoDescription = this.item.getDescription();

        this.audio.showingTrackInfo = true;
        // The finished task is forgotten once its results are in.
        this.audio.metadataTask = null;
        this.audio.showDialog(2);
	}
}
