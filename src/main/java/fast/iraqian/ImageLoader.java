package fast.iraqian;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

/**
 * Loads a screen's background image.
 */
final class ImageLoader {

    private ImageLoader() { }

    /** Decodes the drawable resource and shows it in the view. */
    static void loadImage(final ImageView imageView, final Resources resources, final int drawableRes) {
        // decodeResource returns null when it cannot decode, which leaves the view empty.
        imageView.setImageBitmap(BitmapFactory.decodeResource(resources, drawableRes));
    }
}
