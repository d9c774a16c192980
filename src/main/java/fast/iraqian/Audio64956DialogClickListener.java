/*
 * Any button click on the attached dialog clears Audio64956's showingTrackInfo flag; the button id
 * is ignored.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64956DialogClickListener implements DialogInterface.OnClickListener {

	final Audio64956 audio;
	
	Audio64956DialogClickListener(Audio64956 audio) {
		this.audio = audio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		audio.showingTrackInfo = false;
	}
	
}
