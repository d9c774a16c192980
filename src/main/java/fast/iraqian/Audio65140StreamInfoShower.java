/*
 * A Runnable that moves the given player from dialog 3 to dialog 2 for one item. It closes dialog
 * 3, applies the loaded metadata through Audio65140.setStreamTrackInfo, sets showingTrackInfo,
 * shows dialog 2 and then puts the item's title in as the track title.
 */
package fast.iraqian;

final class Audio65140StreamInfoShower implements Runnable {
    final Audio65140 player;
    final AudioItem item;
    final TrackMetadata loaded;

    Audio65140StreamInfoShower(Audio65140 player, AudioItem item, TrackMetadata loaded) {
        this.player = player;
        this.item = item;
        this.loaded = loaded;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Fields are applied before dialog 2 is shown so it reads the new values.
        Audio65140.setStreamTrackInfo(this.player, this.item, this.loaded);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
        this.player.setTrackTitle(this.item.getTitle());
    }
}
