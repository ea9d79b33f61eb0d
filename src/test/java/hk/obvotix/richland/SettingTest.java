/*
 * Drives the Setting screen from the home screen, choosing each language radio button in turn and
 * checking the locale stored through Language, the toolbar title and the language label. After
 * going back, it checks that the home screen, the search results and the mortgage calculator all
 * show the last choice, simplified Chinese.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.FeedServer;

/** Choosing the language in Setting, and the screens that follow it. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * One stub feed server serves every test in the class, since the home feed and the search
	 * results load from it.
	 */
	@BeforeClass
	public static void server() {
		FeedServer.start();
	}

	@Test
	public void chosenLanguageRelabelsEveryScreen() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		Screens.click(main.get(), R.string.Setting);
		// The Setting screen is built from the intent the home screen started. The home screen is
		// paused and stopped before Setting is set up, as moving to another screen would do.
		ActivityController<Setting> sc = Robolectric.buildActivity(Setting.class, Screens.nextStarted());
		main.pause().stop();
		Setting setting = sc.setup().get();
		// English is the choice checked when the test starts.
		assertTrue(((RadioButton) setting.findViewById(R.id.radioEn)).isChecked());

		int[] buttons = { R.id.radioZh_TW, R.id.radioEn, R.id.radioZh_CN };
		Locale[] locales = { Locale.TAIWAN, Locale.ENGLISH, Locale.CHINA };
		String[][] labels = { { "設定", "語言" }, { "Setting", "Language" }, { "设置", "语言" } };
		// The three arrays are read by the same index: the button, the locale it stores, then the
		// expected toolbar title and language label.
		for (int i = 0; i < buttons.length; i++) {
			setting.findViewById(buttons[i]).performClick();
			assertTrue(((RadioButton) setting.findViewById(buttons[i])).isChecked());
			assertEquals(locales[i], Language.getLocale(setting));
			assertEquals(labels[i][0], MortgageTest.text(setting, R.id.toolbar_title));
			assertEquals(labels[i][1], MortgageTest.text(setting, R.id.textLanguage));
		}
		// Opened again, it shows the choice checked.
		assertTrue(((RadioButton) Robolectric.buildActivity(Setting.class).setup().get().findViewById(R.id.radioZh_CN)).isChecked());

		setting.findViewById(R.id.toolbar_backbtn).performClick();
		assertTrue(setting.isFinishing());
		sc.pause().stop().destroy();
		// Restarting and resuming the home screen makes it load again, and settle waits until what
		// it shows stops changing.
		main.restart().start().resume();
		String home = Screens.settle(main.get());
		assertTrue(home, home.contains("按揭计算\n设置\n"));
		// The home feed was asked for again, in Chinese.
		assertTrue(home, home.contains("宏福苑\n"));

		Screens.click(main.get(), R.string.Nav_PSearch);
		PropSearcher searcher = Robolectric.buildActivity(PropSearcher.class, Screens.nextStarted()).setup().get();
		Screens.click(searcher, R.string.la_Search);
		PropList list = Robolectric.buildActivity(PropList.class, Screens.nextStarted()).setup().get();
		String shown = Screens.settle(list);
		// An unfiltered search lists prices in simplified Chinese, 598 shown as $598万.
		assertTrue(shown, shown.contains("售价： $598万\n"));

		MortCalEx cal = MortgageTest.open().get();
		assertEquals("Richland 按揭计算器", MortgageTest.text(cal, R.id.toolbar_title));
	}
}
