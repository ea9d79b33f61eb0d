/*
 * Checks how PropList turns the PropSearcher form into its query string and how it formats rows,
 * using PropSearchTest's helpers to open the form, fill it, search and dump the rows. Each test
 * fills the form and taps Search, then reads PropList's private queryString by reflection and
 * counts the rows the stub feed returns. The locale is set through Language before a form is
 * opened, so that form and its list are built in the chosen language.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.PropSearchTest.rows;
import static hk.obvotix.richland.PropSearchTest.search;
import static hk.obvotix.richland.PropSearchTest.select;
import static hk.obvotix.richland.PropSearchTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.FeedServer;

/** The rules PropList builds its query and its rows by. */
@RunWith(RobolectricTestRunner.class)
public class PropListRulesTest {
	/**
	 * A fresh stub feed server is started before each test, since every search is sent to it.
	 */
	@Before
	public void server() {
		FeedServer.start();
	}

	@Test
	public void eachCriterionGoesIntoTheQuery() throws Exception {
		PropSearcher form = PropSearchTest.openForm();
		// nothing chosen: nothing sent, every listing
		assertQuery(form, "", 20);

		select(form, R.id.spinnerDistrict, 1);
		select(form, R.id.spinnerLstype, 1);
		select(form, R.id.spinnerUsage, 2);
		type(form, R.id.editTextBuilding, "Lam Tsuen");
		select(form, R.id.spinnerRoom, 4);
		type(form, R.id.editTextGdn1, "2000");
		type(form, R.id.editTextGdn2, "2200");
		type(form, R.id.editTextGross1, "2050");
		type(form, R.id.editTextGross2, "2150");
		type(form, R.id.editTextPrice1, "15");
		type(form, R.id.editTextPrice2, "16");
		// Listing-type position 1 adds price1=0.001 right after the district, so price1 appears
		// twice in the query. Typed prices go out as doubles, 15 becoming 15.0, while areas are
		// sent as typed.
		List<String> rows = assertQuery(form, "&district=NTP&price1=0.001&usage=V&bldg=Lam+Tsuen&room=4&saleable1=2000&saleable2=2200"
				+ "&area1=2050&area2=2150&price1=15.0&price2=16.0", 1);
		assertTrue(rows.get(0), rows.get(0).contains("Lam Tsuen Village|"));

		// Reset clears the form, so only the criteria set below reach the query.
		Screens.click(form, R.string.la_Reset);
		select(form, R.id.spinnerUsage, 1);
		select(form, R.id.spinnerLstype, 2);
		type(form, R.id.editTextRent1, "30000");
		type(form, R.id.editTextRent2, "40000");
		// Listing-type position 2 adds rent1=1 instead of price1=0.001, and the rents are sent as
		// typed.
		rows = assertQuery(form, "&rent1=1&usage=R&rent1=30000&rent2=40000", 2);
		assertTrue(rows.get(0).contains("Rent: $32,000|") && rows.get(1).contains("Rent: $38,000|"));

		Screens.click(form, R.string.la_Reset);
		((CheckBox) form.findViewById(R.id.gf_box)).performClick();
		// The green-form box alone sends greenform=1 and yields four rows, each showing a
		// green-form price.
		for (String row : assertQuery(form, "&greenform=1", 4)) assertTrue(row, row.contains("Green Form $"));
	}

	@Test
	public void pricesAreSentDividedBy100OutsideEnglish() throws Exception {
		Locale[] locales = { Locale.ENGLISH, Locale.TAIWAN };
		String[][] typed = { { "5", "6" }, { "500", "600" } };
		// Each pass pairs a locale with the text typed in it: English 5 and 6 and Taiwan Chinese
		// 500 and 600 both go out as 5.0 and 6.0, so the same four listings come back.
		for (int i = 0; i < locales.length; i++) {
			Language.setLocale(RuntimeEnvironment.getApplication(), locales[i]);
			PropSearcher form = PropSearchTest.openForm();
			type(form, R.id.editTextPrice1, typed[i][0]);
			type(form, R.id.editTextPrice2, typed[i][1]);
			// P101 598, P118 565, P125 585, P128 545
			assertQuery(form, "&price1=5.0&price2=6.0", 4);
		}
	}

	@Test
	public void rowPricesFollowTheLanguage() throws Exception {
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		PropSearcher form = PropSearchTest.openForm();
		type(form, R.id.editTextBuilding, "寶雅山");
		String row = rows(search(form)).get(0);
		// The Chinese row shows 12.800M as $1,280萬, the price counted in units of ten thousand.
		assertTrue(row, row.startsWith("[play]|VR/影片|寶雅山第1座|建築面積： 980 呎|實用面積： 745 呎|售價： $1,280萬|租金： $32,000|高層|"));
		type(form, R.id.editTextBuilding, "宏福苑");
		row = rows(search(form)).get(0);
		assertTrue(row, row.contains("|綠表價 $428萬|已補地價 $560萬|中層|"));

		// Simplified Chinese keeps the same numbers but uses the simplified characters.
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.CHINA);
		form = PropSearchTest.openForm();
		type(form, R.id.editTextBuilding, "宏福苑");
		row = rows(search(form)).get(0);
		assertTrue(row, row.contains("|绿表价 $428万|已补地价 $560万|"));
	}

	/** Searches, checks the query PropList sent and how many rows came back, and gives the rows. */
	private static List<String> assertQuery(PropSearcher form, String query, int count) throws Exception {
		PropList list = search(form);
		List<String> rows = rows(list);
		// The field is read only after rows has waited for the load to finish.
		Field f = PropList.class.getDeclaredField("queryString");
		f.setAccessible(true);
		assertEquals(query, f.get(list));
		assertEquals(count, rows.size());
		return rows;
	}
}
