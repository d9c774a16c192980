package fast.iraqian;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Shows a playlist in a list: one row per track with its title and description, the current
 * track's title in bold.
 */
public class PlaylistAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    /**
     * @param ctx the activity.
     * @param playlist the playlist to show, or null.
     * @param rowLayout the row layout (R.layout.audio_list_row_audioNNNNN).
     */
    public PlaylistAdapter(final Context ctx, final Playlist playlist, final int rowLayout) {
        // The inflater comes from the given context, so rows get the activity's theme.
        inflater = LayoutInflater.from(ctx);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** Shows another playlist. */
    public void setPlaylist(final Playlist playlist) {
        // Tells the list to ask for the new count and redraw its rows.
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(final int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Rows are recycled, so every field is set on each call. A reused row keeps nothing from
        // the track it showed before.
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        // The list asks only for positions below getCount(), so playlist is set and item exists
        // here.
        AudioItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.row_title);
        title.setText(item.getTitle());
        // NORMAL is set explicitly to clear the bold of a recycled row that once showed the
        // current track.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.row_description)).setText(item.getDescription());
        return row;
    }
}
