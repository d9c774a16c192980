package fast.iraqian;

import android.app.Activity;

/**
 * App-wide hook every audio screen calls at the end of onCreate.
 */
final class UiHelper {

    /**
     * Not instantiable; setup is the only entry point.
     */
    private UiHelper() { }

    /** Nothing is set up app-wide beyond what the screen does itself. */
    static void setup(final Activity activity) { }
}
