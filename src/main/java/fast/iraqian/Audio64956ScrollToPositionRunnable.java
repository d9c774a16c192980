/*
 * Scrolls the given ScrollView to the screen's trackInfoScrollY, reading that field when run
 * rather than when constructed.
 */
package fast.iraqian;

import android.widget.ScrollView;

final class Audio64956ScrollToPositionRunnable implements Runnable {

	final Audio64956 audio;
	final ScrollView view;
	
	Audio64956ScrollToPositionRunnable(Audio64956 audio, ScrollView view) {
		this.audio = audio;
		this.view = view;
	}

	@Override
	public final void run() {
		this.view.scrollTo(0, this.audio.trackInfoScrollY);
	}
}
