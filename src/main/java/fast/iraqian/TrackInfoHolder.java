/*
 * Holds one record for a TrackInfoReader. It has name, artist, album and genre, which start as
 * empty strings, and a tracks list that starts empty. None of these fields is null right after
 * construction.
 */
package fast.iraqian;

import java.util.ArrayList;
import java.util.List;

final class TrackInfoHolder {
    final TrackInfoReader owner;
    String name;
    String artist;
    String album;
    String genre;
    List tracks;

    private TrackInfoHolder(TrackInfoReader owner) {
        this.owner = owner;
        this.name = "";
        this.artist = "";
        this.album = "";
        this.genre = "";
        this.tracks = new ArrayList();
    }

    /**
     * The byte argument is ignored; this constructor only forwards to the private one.
     */
    TrackInfoHolder(TrackInfoReader owner, byte unused) {
        this(owner);
    }
}
