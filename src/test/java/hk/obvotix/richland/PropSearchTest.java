package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.FeedServer;

/** The search form and its results, run as a user would from the main menu. */
@RunWith(RobolectricTestRunner.class)
public class PropSearchTest {
	// Started per test, inside the test's environment: its TLS then works alongside Robolectric's.
	@Before
	public void server() {
		FeedServer.start();
	}

	@Test
	public void filledFormListsJustTheMatchesAndNoMatchShowsNoRecord() throws Exception {
		PropSearcher form = openForm();
		select(form, R.id.spinnerDistrict, 1);
		select(form, R.id.spinnerLstype, 1);
		select(form, R.id.spinnerUsage, 1);
		select(form, R.id.spinnerRoom, 2);
		type(form, R.id.editTextBuilding, "tai po");
		type(form, R.id.editTextGross1, "500");
		type(form, R.id.editTextGross2, "600");
		type(form, R.id.editTextGdn1, "400");
		type(form, R.id.editTextGdn2, "420");
		type(form, R.id.editTextPrice1, "5");
		type(form, R.id.editTextPrice2, "7");
		type(form, R.id.editTextRent1, "16000");
		type(form, R.id.editTextRent2, "17000");
		List<String> rows = rows(search(form));
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("Block 3, Tai Po Centre|"));

		// The same form with the green form box: P101 is not a green-form listing.
		((CheckBox) form.findViewById(R.id.gf_box)).performClick();
		PropList none = search(form);
		assertEquals(0, rows(none).size());
		assertEquals(View.VISIBLE, none.findViewById(R.id.layoutNoRecord).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.layoutList).getVisibility());
	}

	@Test
	public void scrollingLoadsPagesOfTwentyUntilTheLastAndTheSegmentReloads() throws Exception {
		PropList list = search(openForm());
		ListView lv = (ListView) list.findViewById(R.id.listView);
		assertEquals(20, rows(list).size());
		// 30 listings in all: the end of the first page loads ten more, the end of those loads none.
		View pending = lv.getAdapter().getView(20, null, lv);
		assertEquals(View.VISIBLE, pending.findViewById(R.id.layoutLoading).getVisibility());
		Screens.waitUntil(() -> lv.getAdapter().getCount() == 31);
		lv.getAdapter().getView(30, null, lv);
		Screens.waitUntil(() -> lv.getAdapter().getCount() == 30);
		assertEquals(30, rows(list).size());

		// Lease: the 18 listings with a rent, from the first one on.
		list.findViewById(R.id.btnL).performClick();
		Screens.waitUntil(() -> lv.getAdapter().getCount() < 30);
		List<String> lease = rows(list);
		assertEquals(18, lease.size());
		assertTrue(lease.get(0), lease.get(0).contains("Block 3, Tai Po Centre|"));
		for (String row : lease) assertTrue(row, row.contains("|Rent: $"));
		list.findViewById(R.id.btnAll).performClick();
		Screens.waitUntil(() -> lv.getAdapter().getCount() == 21);
		assertTrue(rows(list).get(0).contains("Block 3, Tai Po Centre|"));
	}

	@Test
	public void switchingTypeWhileTheFirstPageLoadsListsOnlyTheNewType() throws Exception {
		PropSearcher form = openForm();
		Screens.click(form, R.string.la_Search);
		// the loads wait until the type was switched, then run in order
		List<Runnable> loads = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		PropList list = Robolectric.buildActivity(PropList.class, shadowOf(form).getNextStartedActivity()).setup().get();
		list.findViewById(R.id.btnL).performClick();
		for (Runnable load : loads) load.run();
		List<String> lease = rows(list);
		assertEquals(18, lease.size());
		for (String row : lease) assertTrue(row, row.contains("|Rent: $"));
	}

	@Test
	public void resetEmptiesTheForm() throws Exception {
		PropSearcher form = openForm();
		int[] spinners = { R.id.spinnerDistrict, R.id.spinnerLstype, R.id.spinnerUsage, R.id.spinnerRoom };
		int[] fields = { R.id.editTextBuilding, R.id.editTextGross1, R.id.editTextGross2, R.id.editTextGdn1, R.id.editTextGdn2,
				R.id.editTextPrice1, R.id.editTextPrice2, R.id.editTextRent1, R.id.editTextRent2 };
		for (int id : spinners) select(form, id, 1);
		for (int id : fields) type(form, id, "1");
		((CheckBox) form.findViewById(R.id.gf_box)).performClick();
		Screens.click(form, R.string.la_Reset);
		for (int id : spinners) assertEquals(0, ((Spinner) form.findViewById(id)).getSelectedItemPosition());
		for (int id : fields) assertEquals("", ((EditText) form.findViewById(id)).getText().toString());
		assertFalse(((CheckBox) form.findViewById(R.id.gf_box)).isChecked());
		// and the search sends nothing from it: every listing comes back
		assertEquals(20, rows(search(form)).size());
	}

	@Test
	public void rowsShowEachField() throws Exception {
		PropSearcher form = openForm();
		type(form, R.id.editTextBuilding, "Serenity Park");
		List<String> serenity = rows(search(form));
		String row = serenity.get(0);
		// P106: VR and video, price and rent
		assertEquals("[play]|VR/Video|Tower 1, Serenity Park|GFA: 980 sq ft|SA: 745 sq ft|Price: $12.800M|Rent: $32,000|High Floor|2026-12-10|[heart]|", row);
		// P113 comes with an empty floor element: its row and the ones after it still show
		assertEquals("Tower 3, Serenity Park|GFA: 760 sq ft|SA: 578 sq ft|Price: $9.800M|2026-12-03|[heart]|", serenity.get(1));
		assertEquals(3, serenity.size());
		assertTrue(serenity.get(2), serenity.get(2).contains("Serenity Park|GFA: "));

		type(form, R.id.editTextBuilding, "Wang Fuk");
		PropList list = search(form);
		row = rows(list).get(0);
		// P104: green form with its HOS price, no media, no rent
		assertEquals("Wang Chi House, Wang Fuk Court|GFA: 600 sq ft|SA: 455 sq ft|Green Form $4.280M|Price (Premium Paid) $5.600M|Middle Floor|2026-12-12|[heart]|", row);
		View view = row(list, 0);
		assertEquals(list.getResources().getColor(R.color.gfPriceTextColor), ((TextView) view.findViewById(R.id.textPrice)).getCurrentTextColor());
	}

	static PropSearcher openForm() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.string.Nav_PSearch);
		return Robolectric.buildActivity(PropSearcher.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Taps Search and opens the list it asks for. */
	static PropList search(PropSearcher form) throws Exception {
		Screens.click(form, R.string.la_Search);
		return Robolectric.buildActivity(PropList.class, shadowOf(form).getNextStartedActivity()).setup().get();
	}

	static void select(Activity a, int id, int position) {
		((Spinner) a.findViewById(id)).setSelection(position);
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}


	/** Waits for the list to load, then gives each data row's shown texts joined by "|". */
	static List<String> rows(PropList list) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.listView);
		Screens.waitUntil(() -> list.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		List<String> rows = new ArrayList<>();
		ListAdapter a = lv.getAdapter();
		if (list.findViewById(R.id.layoutList).getVisibility() != View.VISIBLE) return rows;
		// The pending row (no item) is left alone: showing it loads the next page.
		for (int i = 0; a.getItem(i) != null; i++) {
			View row = a.getView(i, null, lv);
			StringBuilder sb = new StringBuilder();
			dump(row, sb);
			rows.add(sb.toString());
		}
		return rows;
	}

	static View row(PropList list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.listView);
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Whether the heart shows "on". */
	static boolean heartOn(View heart) {
		int res = shadowOf(((android.widget.ImageView) heart).getDrawable()).getCreatedFromResId();
		assertTrue(res == R.drawable.icon_proplist_fav_on || res == R.drawable.icon_proplist_fav_off);
		return res == R.drawable.icon_proplist_fav_on;
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('|');
		else if (v.getId() == R.id.imageIconPlay) sb.append("[play]|");
		else if (v.getId() == R.id.icon_myfav) sb.append("[heart]|");
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), sb);
	}
}
