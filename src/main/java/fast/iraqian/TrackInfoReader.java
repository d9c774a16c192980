package fast.iraqian;

/**
 * The owner a TrackInfoHolder is made for. No file calls a member of it.
 */
final class TrackInfoReader {
}
