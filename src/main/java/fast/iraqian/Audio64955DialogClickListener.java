/*
 * Clears showingTrackInfo on the Audio64955 screen for a click on any dialog button; the button id
 * is ignored.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64955DialogClickListener implements DialogInterface.OnClickListener {

	final Audio64955 audio;
	
	Audio64955DialogClickListener(Audio64955 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		audio.showingTrackInfo = false;
	}
	
}
