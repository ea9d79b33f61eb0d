/*
 * Checks the new-transactions flow: the searcher reached from the home menu, the list it opens,
 * and the detail that a row opens. Helpers from AgentsTest open a screen and wait for its load,
 * reach or tap list rows, and find a view by its label; Screens gives a screen's shown text. Lists
 * are checked through TranpList's mRef, the refs loaded so far in order.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.AgentsTest.open;
import static hk.obvotix.richland.Screens.resume;
import static hk.obvotix.richland.AgentsTest.row;
import static hk.obvotix.richland.AgentsTest.tap;
import static hk.obvotix.richland.AgentsTest.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** TranpSearcher from the home menu, TranpList and its tap to TranpDetail. */
@RunWith(RobolectricTestRunner.class)
public class NewTransactionsTest {
	@BeforeClass
	public static void startServers() {
		// Started once so every screen's feed is served before the first test.
		stubs.FeedServer.start();
	}

	@Test
	public void searcherResetsSearchesAndOpensTheDetail() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home menu entry is found by its label rather than by an id.
		withText(main.findViewById(R.id.layoutMain), main.getString(R.string.Nav_NewTrans)).performClick();
		TranpSearcher s = Robolectric.buildActivity(TranpSearcher.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Spinner district = s.findViewById(R.id.spinnerDistrict), lstype = s.findViewById(R.id.spinnerLstype);
		EditText building = s.findViewById(R.id.editTextBuilding);
		district.setSelection(1);
		lstype.setSelection(2);
		building.setText("Court");
		withText(s.findViewById(R.id.layoutMain), s.getString(R.string.la_Reset)).performClick();
		// The three values are joined so one assert reports them all. Reset returns district to
		// position 1, type to 0 and the building to empty.
		assertEquals("1 0 ", district.getSelectedItemPosition() + " " + lstype.getSelectedItemPosition() + " " + building.getText());

		// Fanling, leases: N305, N317, N326 in newtransactions.xml
		lstype.setSelection(1);
		withText(s.findViewById(R.id.layoutMain), s.getString(R.string.la_Search)).performClick();
		TranpList list = open(TranpList.class, shadowOf(s).getNextStartedActivity());
		// Only the three Fanling leases come back, in feed order.
		assertEquals(Arrays.asList("N305", "N317", "N326"), list.mRef);
		String shown = Screens.text(list);
		assertTrue(shown, shown.contains("2026-09-28\nYung Shing Court, Jockey Club Road\nLeased at $32,000 a month, 980 sq ft\n"));
		// Tapping the third row opens TranpDetail for that row's ref.
		tap(list.findViewById(android.R.id.list), 2);
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TranpDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("N326", detail.getStringExtra("ref"));
	}

	@Test
	public void listLoadsTheNextPageOnScrolling() throws Exception {
		// district 2 and lstype 0 are All: the 26 records of newtransactions.xml, 20 a page
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TranpList.class).putExtra("district", 2).putExtra("lstype", 0).putExtra("building", "");
		TranpList list = open(TranpList.class, i);
		// The first page holds 20 of the 26 records.
		assertEquals(20, list.mRef.size());
		// N304's district comes as an empty element
		assertEquals("Serenity Park, Po Nga Road", ((TextView) row(list.findViewById(android.R.id.list), 3).findViewById(R.id.textAddress)).getText().toString());
		// Reaching row 20, one past the first page, makes the list fetch the next page. That page
		// arrives asynchronously, hence the wait for all 26.
		row(list.findViewById(android.R.id.list), 20);
		Screens.waitUntil(() -> list.mRef.size() == 26);
		assertEquals("N326", list.mRef.get(25));
	}

	@Test
	public void listLoadsAgainFromTheFirstInANewLanguage() throws Exception {
		// Fanling leases: N305, N317, N326
		Intent i = new Intent(RuntimeEnvironment.getApplication(), TranpList.class).putExtra("district", 1).putExtra("lstype", 1).putExtra("building", "");
		ActivityController<TranpList> list = Robolectric.buildActivity(TranpList.class, i).setup();
		// Waits for the first load to finish before the locale changes.
		Screens.waitUntil(() -> list.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		// Resuming in Chinese reloads from the first record. It keeps the same three refs but
		// shows the address in Chinese.
		String shown = Screens.text(resume(list));
		assertEquals(Arrays.asList("N305", "N317", "N326"), list.get().mRef);
		assertTrue(shown, shown.contains("\n2026-09-28\n馬會道雍盛苑\n"));
	}
}
