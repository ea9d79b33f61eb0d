package hk.obvotix.richland;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows images from URLs through PropListImageLoader, which it creates on first use.
 */
public class ImageDownloader {

	public enum Mode { CORRECT }

	private Mode mode;
	private PropListImageLoader loader;

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/**
	 * A view tagged with its loading overlay View (PropDetail's photo pager) gets the overlay
	 * hidden once the picture, or the placeholder for a failed one, has replaced the placeholder
	 * shown while loading.
	 */
	public void download(final String url, final ImageView imageView) {
		if (loader == null) loader = new PropListImageLoader(imageView.getContext());
		Object tag = imageView.getTag();
		// The loader shows a bitmap only while the view's tag still equals its URL.
		imageView.setTag(url);
		loader.DisplayImage(url, Utils.getActivity(imageView), imageView);

		if (tag instanceof View) {
			final View loading = (View) tag;
			final Drawable shown = imageView.getDrawable();
			Drawable placeholder = imageView.getContext().getDrawable(R.drawable.placeholder);
			if (shown == null || shown.getConstantState() != placeholder.getConstantState()) {
				// From the loader's memory cache.
				loading.setVisibility(View.GONE);
				return;
			}
			imageView.post(new Runnable() {
				@Override
				public void run() {
					if (imageView.getDrawable() != shown)
						loading.setVisibility(View.GONE);
					else if (url.equals(imageView.getTag()))
						imageView.postDelayed(this, 100);
				}
			});
		}
	}
}
