package fast.iraqian;

/**
 * A screen's pending track-info lookup (AudioMetadataTask, FileTrackTask or MetadataFetchTask).
 * The screen only ever cancels it; AsyncTask's own cancel(boolean) fulfils this.
 */
public interface InfoTask {

    /**
     * As in AsyncTask, returns false when the task already finished or was cancelled.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
