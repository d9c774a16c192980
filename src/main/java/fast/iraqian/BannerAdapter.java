package fast.iraqian;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A banner ad source that LifecycleHelper offers each screen's content layout to.
 */
public abstract class BannerAdapter {
    /**
     * The only public method; the other three are left to subclasses.
     */
    public abstract boolean showBanner(Activity activity, ViewGroup group, AdSlot slot);
    protected abstract int getBannerHeight();
    protected abstract boolean isAvailable();
    protected abstract boolean attachBanner(Activity activity, View view);
}
