package hk.obvotix.richland;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The app's language: English, traditional Chinese (Locale.TAIWAN) or simplified Chinese
 * (Locale.CHINA), chosen in Setting and kept in the default preferences.
 */
public class Language {

	private static final String KEY = "language";

	public static Locale getLocale(Context context) {
		String lang = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
		if (lang.equals(Locale.ENGLISH.toString())) return Locale.ENGLISH;
		if (lang.equals(Locale.TAIWAN.toString())) return Locale.TAIWAN;
		if (lang.equals(Locale.CHINA.toString())) return Locale.CHINA;

		// Nothing chosen yet: follow the device.
		Locale device = Resources.getSystem().getConfiguration().locale;
		if (!device.getLanguage().equals("zh")) return Locale.ENGLISH;
		String country = device.getCountry();
		if (country.equals("TW") || country.equals("HK") || country.equals("MO") || device.getScript().equals("Hant"))
			return Locale.TAIWAN;
		return Locale.CHINA;
	}

	public static void setLocale(Context context, Locale locale) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, locale.toString()).commit();
	}

	/**
	 * The lang parameter sent to the servers: en, zh-tw or zh-cn.
	 */
	public static String getLang(Context context) {
		Locale locale = getLocale(context);
		if (locale.equals(Locale.ENGLISH)) return "en";
		if (locale.equals(Locale.CHINA)) return "zh-cn";
		return "zh-tw";
	}

	/**
	 * The string in the app's language, whatever the configuration of the context passed.
	 */
	public static String MyLocalizedString(Context context, int resId) {
		Configuration config = new Configuration(context.getResources().getConfiguration());
		config.setLocale(getLocale(context));
		return context.createConfigurationContext(config).getResources().getString(resId);
	}
}
