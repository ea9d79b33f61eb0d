package hk.obvotix.richland;

import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;

import java.util.Locale;

/**
 * Base of the app's screens. A screen builds its views in onChangeLocale, which runs when it comes
 * to the front in a language other than the one it was last built in (the first time too), so
 * every screen in the back stack is rebuilt after Setting changes the language.
 */
public class ABActivity extends FragmentActivity {

	private Locale builtLocale;

	@Override
	protected void onResume() {
		super.onResume();
		if (!Language.getLocale(this).equals(builtLocale)) onChangeLocale();
	}

	/**
	 * Applies the app's language to this screen's resources. Subclasses call it first, then build
	 * their views.
	 */
	public void onChangeLocale() {
		builtLocale = Language.getLocale(this);
		Resources res = getResources();
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(builtLocale);
		res.updateConfiguration(config, res.getDisplayMetrics());
	}
}
