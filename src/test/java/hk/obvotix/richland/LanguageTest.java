/*
 * Checks Language: the locale passed to setLocale is what getLocale returns and getLang gives as a
 * code, and with nothing stored the device locale, set per test through Robolectric qualifiers,
 * decides. The last test reads one string resource in each of the three languages.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LanguageTest {
	/**
	 * The Robolectric application, so setLocale writes to the same context the getters read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void storedChoice() {
		Language.setLocale(app, Locale.CHINA);
		assertEquals(Locale.CHINA, Language.getLocale(app));
		assertEquals("zh-cn", Language.getLang(app));
		Language.setLocale(app, Locale.ENGLISH);
		assertEquals(Locale.ENGLISH, Language.getLocale(app));
		assertEquals("en", Language.getLang(app));
	}

	/**
	 * zh-rTW makes the device locale Traditional Chinese; nothing is stored in this test, so the
	 * default comes from it.
	 */
	@Test
	@Config(qualifiers = "zh-rTW")
	public void traditionalChineseDeviceByDefault() {
		assertEquals(Locale.TAIWAN, Language.getLocale(app));
		assertEquals("zh-tw", Language.getLang(app));
	}

	@Test
	@Config(qualifiers = "zh-rCN")
	public void simplifiedChineseDeviceByDefault() {
		assertEquals(Locale.CHINA, Language.getLocale(app));
	}

	@Test
	@Config(qualifiers = "en")
	public void englishDeviceByDefault() {
		assertEquals(Locale.ENGLISH, Language.getLocale(app));
		assertEquals("en", Language.getLang(app));
	}

	@Test
	public void oneStringInEachLanguage() {
		Language.setLocale(app, Locale.ENGLISH);
		assertEquals("Setting", Language.MyLocalizedString(app, R.string.Setting));
		Language.setLocale(app, Locale.TAIWAN);
		assertEquals("設定", Language.MyLocalizedString(app, R.string.Setting));
		Language.setLocale(app, Locale.CHINA);
		assertEquals("设置", Language.MyLocalizedString(app, R.string.Setting));
	}
}
