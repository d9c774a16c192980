package fast.iraqian;

/**
 * A plain stand-in for the analytics service, which this build does not have: start() does nothing.
 */
final class AnalyticsSupport {

    /**
     * The private constructor stops instances; start() is only called statically.
     */
    private AnalyticsSupport() { }

    /** Would start the analytics session; the stand-in records nothing. */
    static void start() { }
}
