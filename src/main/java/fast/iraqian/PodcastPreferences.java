package fast.iraqian;

import android.content.Context;

/**
 * The app's player settings.
 */
final class PodcastPreferences {

    private PodcastPreferences() { }

    /** @return the player type the screens start the service with; streaming is the only one. */
    static PlayerType getPlayerType(final Context context) {
        // No setting is read, so every screen starts the streaming player.
        return PlayerType.STREAM;
    }
}
