/*
 * Full-screen pager over the photo URLs passed in the intent. onChangeLocale inflates the layout,
 * reads the URL array and attaches a PagerAdapter to the ViewPager. Each page is a new ImageView
 * filled through the one shared ImageDownloader. The adapter counts and indexes the photo array,
 * so the array must be set before the adapter is attached.
 */
package hk.obvotix.richland;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Full screen photo pager. Extras: photo (large photo URLs) and thisposition (the first shown).
 */
public class PhotoViewerV2 extends ABActivity {
	private final ImageDownloader imageDownloader = new ImageDownloader();
	String[] photo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate and before the views are built, which happens in onChangeLocale
		// on the first resume.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.photoviewer);
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

		Bundle extras = getIntent().getExtras();
		photo = extras.getStringArray("photo");

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PhotoPagerAdapter());
		pager.setCurrentItem(extras.getInt("thisposition", 0));
	}

	class PhotoPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return photo.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView img = new ImageView(container.getContext());
			img.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A new ImageView has no tag, so the downloader has no loading overlay to hide for
			// these pages.
			imageDownloader.download(photo[position], img);
			container.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return img;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
