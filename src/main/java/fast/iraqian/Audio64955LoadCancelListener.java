/*
 * On cancel of its dialog, this interrupts a running metadata task, forgets the task and the
 * pending item, and removes dialog 3. When no task exists it does nothing.
 */
package fast.iraqian;

import android.content.DialogInterface;

final class Audio64955LoadCancelListener implements DialogInterface.OnCancelListener {

	final Audio64955 audio;
	
	Audio64955LoadCancelListener(Audio64955 audio) {
		this.audio = audio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if ( this.audio.metadataTask != null ) {
			this.audio.metadataTask.cancel(true);
			this.audio.metadataTask = null;
			this.audio.pendingItem = null;
			this.audio.removeDialog(3);
		}
	}
}
