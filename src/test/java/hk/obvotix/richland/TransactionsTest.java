/*
 * Drives the transaction screens under Robolectric, with their records fetched from the stub feed
 * server started once before the tests. The first test opens the searcher from the main menu and
 * checks the seek bar labels and the reset. It then searches, pages the list from 20 to 28 records
 * and taps through to the detail intent, and finally shows that an unmatched building gives the
 * no-record layout. The second test renders several detail records in English and then in Taiwan
 * Chinese. The third switches the locale after a list has loaded and checks the reload.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.AgentsTest.open;
import static hk.obvotix.richland.Screens.resume;
import static hk.obvotix.richland.AgentsTest.row;
import static hk.obvotix.richland.AgentsTest.tap;
import static hk.obvotix.richland.AgentsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Year;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** TranSearcher from the home menu, TranList and the transaction detail (TranpDetail). */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {
	@BeforeClass
	public static void startServers() {
		// The screens below load every record over HTTP from this server, so it must be serving
		// before any test runs.
		stubs.FeedServer.start();
	}

	/**
	 * Reads the value label next to one of the searcher's seek bars.
	 */
	static String label(TranSearcher s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}

	@Test
	public void searcherSearchesAndListPagesToTheDetail() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		withText(main.findViewById(R.id.layoutMain), main.getString(R.string.Nav_Trans)).performClick();
		// The menu click only records the intent in the shadow; building the searcher from that
		// intent shows the click started it.
		TranSearcher s = Robolectric.buildActivity(TranSearcher.class, shadowOf(main).getNextStartedActivity()).setup().get();
		SeekBar area = s.findViewById(R.id.seekBarArea), year = s.findViewById(R.id.seekBarYear), month = s.findViewById(R.id.seekBarMonth);
		assertEquals("Any Area", label(s, R.id.textViewAreaValue));
		assertEquals("Current Year", label(s, R.id.textViewYearValue));
		assertEquals("Any Month", label(s, R.id.textViewMonthValue));
		String[] bands = { "Any Area", "Below 500'", "500' - 600'", "600' - 800'", "800' - 1000'", "1000' - 1500'", "Above 1500'" };
		// Progress 0 is "Any Area" and each step from 1 to 6 picks the next band in order, e.g.
		// progress 3 shows "600' - 800'".
		for (int i = 1; i <= 6; i++) {
			area.setProgress(i);
			assertEquals(bands[i], label(s, R.id.textViewAreaValue));
		}
		// The year bar counts back from Year.now(), so progress 2 shows the year two before the
		// current one.
		year.setProgress(2);
		assertEquals(String.valueOf(Year.now().getValue() - 2), label(s, R.id.textViewYearValue));
		month.setProgress(12);
		assertEquals("December", label(s, R.id.textViewMonthValue));
		((Spinner) s.findViewById(R.id.spinnerDistrict)).setSelection(1);
		((EditText) s.findViewById(R.id.editTextBuilding)).setText("Wing");
		// Reset must put every control back: both spinners to position 0, the building text empty,
		// all three bars to 0 and their labels to the "Any" and "Current Year" texts.
		withText(s.findViewById(R.id.layoutMain), s.getString(R.string.la_Reset)).performClick();
		assertEquals(0, ((Spinner) s.findViewById(R.id.spinnerDistrict)).getSelectedItemPosition());
		assertEquals("", ((EditText) s.findViewById(R.id.editTextBuilding)).getText().toString());
		assertEquals(0, area.getProgress() + year.getProgress() + month.getProgress());
		assertEquals("Any Area\nCurrent Year\nAny Month",
				label(s, R.id.textViewAreaValue) + "\n" + label(s, R.id.textViewYearValue) + "\n" + label(s, R.id.textViewMonthValue));

		// All districts and usages, every year: 28 records in transactions.xml
		((Spinner) s.findViewById(R.id.spinnerDistrict)).setSelection(2);
		((Spinner) s.findViewById(R.id.spinnerUsage)).setSelection(2);
		withText(s.findViewById(R.id.layoutMain), s.getString(R.string.la_Search)).performClick();
		Intent sent = shadowOf(s).getNextStartedActivity();
		Bundle b = sent.getExtras();
		// The extras hold spinner positions 2 and 2, an empty building (hence the double space)
		// and area 0. There is no year or month key, because the reset left both bars at 0.
		assertEquals("2 2  0 false false", b.getInt("district") + " " + b.getInt("usage") + " " + b.getString("building") + " "
				+ b.getInt("area") + " " + b.containsKey("year") + " " + b.containsKey("month"));
		TranList list = open(TranList.class, sent);
		assertTrue(Screens.text(list).contains("2026-12-16\nTai Po Centre, On Pong Road\nFloor: 23\nUnit: F\nGFA:680sq ft\n$8.070 M\n"));
		assertEquals(20, list.mRef.size());
		ListView rows = list.findViewById(android.R.id.list);
		// Row 20 lies just past the 20 records already loaded; the wait below expects the list to
		// grow by the remaining 8 to all 28.
		row(rows, 20);
		Screens.waitUntil(() -> list.mRef.size() == 28);
		// Row 26 is a car park record, and its row shows only the date and a price under a
		// million.
		View carPark = row(rows, 26);
		assertEquals("2025-08-09\n$0.950 M\n", ((TextView) carPark.findViewById(R.id.textInput)).getText() + "\n"
				+ ((TextView) carPark.findViewById(R.id.textPrice)).getText() + "\n");

		tap(rows, 1);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TranpDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("T202", detail.getStringExtra("ref"));

		// Only the building changes from the earlier search, so the empty result is what shows the
		// no-record layout and hides the ListView.
		b.putString("building", "No Such Building");
		TranList none = open(TranList.class, new Intent(RuntimeEnvironment.getApplication(), TranList.class).putExtras(b));
		assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNoRecord).getVisibility());
		assertFalse(none.findViewById(android.R.id.list).isShown());
	}

	/**
	 * Waits until the data layout is shown, which means the fetched record has been filled in, and
	 * then returns the whole screen's text.
	 */
	static String detail(String ref) throws InterruptedException {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TranpDetail.class).putExtra("ref", ref);
		TranpDetail d = Robolectric.buildActivity(TranpDetail.class, i).setup().get();
		Screens.waitUntil(() -> d.findViewById(R.id.layoutData).isShown());
		return Screens.text(d);
	}

	@Test
	public void detailShowsTheRecord() throws Exception {
		// The unit prices are the price over each area, rounded: 8,070,000 / 680 ≈ 11,868 and
		// 8,070,000 / 530 ≈ 15,226.
		assertEquals("[toolbar_backbtn]\nTransaction Detail\n大埔中心\nTai Po Centre\n2026-12-16\n2026-12-17\nSale and purchase\nTai Po\n"
				+ "安邦路大埔中心\nTai Po Centre, On Pong Road\n23\nF\n680sq ft\n530sq ft\n$8.070M\n@$11,868 / @$15,226\n1985\n2047\n"
				+ "Residential\nSouth\n2 Rooms\n--\nVacant possession., Sold with furniture.\n土地註冊處\nLand Registry\n", detail("T201"));
		// a car park under a million, no areas
		String carPark = detail("T209");
		// With no areas, both area lines and both unit prices show "--".
		assertTrue(carPark, carPark.contains("\n--\n--\n$0.950M\n-- / --\n"));
		// a lease (new transactions) shows the monthly rent
		String lease = detail("N302");
		assertTrue(lease, lease.contains("\nLease $14,200\n@$34 / @$43\n"));
		// N304's district comes as an empty element
		String noDistrict = detail("N304");
		// The missing district shows as "--" between the transaction type and the address.
		assertTrue(noDistrict, noDistrict.contains("\nSale and purchase\n--\n寶雅路寶雅山\n"));
		// After the switch, the same record uses 呎 for areas and gives the price in units of ten
		// thousand: 8,070,000 / 10,000 = 807萬.
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		String zh = detail("T201");
		assertTrue(zh, zh.contains("\n680呎\n530呎\n$807萬\n") && zh.contains("交吉。, 連傢俬成交。"));
		// A lease's rent takes the Chinese prefix 租 in place of "Lease".
		assertTrue(detail("N302").contains("\n租$14,200\n"));
	}

	@Test
	public void listLoadsAgainFromTheFirstInANewLanguage() throws Exception {
		// Fanling, residential: T203 T206 T211 T214 T219 T222
		Bundle b = new Bundle();
		b.putInt("district", 1);
		b.putInt("usage", 0);
		b.putString("building", "");
		ActivityController<TranList> list = Robolectric.buildActivity(TranList.class, new Intent(RuntimeEnvironment.getApplication(), TranList.class).putExtras(b)).setup();
		// The first load must finish, with the loading layout gone, before the locale changes, so
		// that the reload replaces a full list.
		Screens.waitUntil(() -> list.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		// The list is resumed in the new language. The check below needs exactly the six Fanling
		// refs, so the reload must start again from the first record rather than append six more.
		String shown = Screens.text(resume(list));
		assertEquals("T203 T206 T211 T214 T219 T222", String.join(" ", list.get().mRef));
		// The address and the floor label now come in Chinese.
		assertTrue(shown, shown.contains("\n沙頭角道榮輝中心\n樓層： 32\n"));
	}
}
