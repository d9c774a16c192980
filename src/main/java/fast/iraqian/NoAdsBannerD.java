/*
 * BannerAdapter that declines every call by returning false or a zero height, so the layout treats
 * the slot as having no ad.
 */
package fast.iraqian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NoAdsBannerD extends BannerAdapter {
    @Override public boolean showBanner(final Activity activity, final ViewGroup group, final AdSlot slot) { return false; }
    @Override protected int getBannerHeight() { return 0; }
    @Override protected boolean isAvailable() { return false; }
    @Override protected boolean attachBanner(final Activity activity, final View view) { return false; }
}
