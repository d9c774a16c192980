package fast.iraqian;

import android.app.Activity;

/**
 * Decides once whether an Activity should show the home-as-up button
 * and remembers the answer.
 */
public final class HomeUpHelper {
    private boolean homeAsUp;
    private boolean homeAsUpChecked;

    /**
     * Determines whether the given Activity should enable the home-up button.
     *
     * @param activity The Activity to check
     * @param themeName the screen's theme name; anything but "none" enables home-up
     * @return true if the Activity should show a home-up button.
     */
    public final boolean shouldUseHomeAsUp(Activity activity, String themeName) {
        // The answer is computed on the first call only; later calls return it even for another
        // activity or value.
        if (!this.homeAsUpChecked) {
            // Home-up is on unless the value is "none", and even then it is on when the theme
            // attribute is found.
            this.homeAsUp = !"none".equals(themeName) || ThemeUtils.findThemeAttribute(activity) != null;
            this.homeAsUpChecked = true;
        }
        return this.homeAsUp;
    }
}
