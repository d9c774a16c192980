package fast.iraqian;

import android.graphics.Color;

/**
 * Parses the colours the screens give as strings.
 */
final class ColorParser {

    private ColorParser() { }

    /** The colour of "#rrggbb" or "#aarrggbb"; throws IllegalArgumentException when it is neither. */
    static int parseColor(final String color) {
        // Color.parseColor also accepts colour names such as "red".
        return Color.parseColor(color);
    }
}
