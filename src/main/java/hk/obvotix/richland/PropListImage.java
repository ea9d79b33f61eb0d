package hk.obvotix.richland;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Keeps the thumbnail of the tapped listing for the screen opened next.
 */
public class PropListImage {

	static Drawable drawable;

	public static void setImageView(Activity activity, ImageView imageView) {
		drawable = imageView.getDrawable();
	}
}
