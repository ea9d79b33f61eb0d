/*
 * Tests SearchActivity, reached from the home menu: the history of estates whose details were
 * opened, searching by a history row or typed text, Clear History, the delete button and Back.
 * open() builds MainActivity, taps the menu label and builds SearchActivity from the intent that
 * tap sent; results() turns the next intent from the search into a PropList whose rows
 * PropSearchTest.rows reads. The history test views details before opening the search screen,
 * since the history lists only estates already viewed.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedServer;

/** Keyword search: the estates just viewed, a tapped or typed keyword, Clear, delete and Back. */
@RunWith(RobolectricTestRunner.class)
public class KeywordSearchTest {
	@Before
	public void server() {
		// Called before each test so each one has a feed to search.
		FeedServer.start();
	}

	@Test
	public void historyListsTheEstatesViewedAndATapSearchesIt() throws Exception {
		PropList list = PropSearchTest.search(PropSearchTest.openForm());
		PropSearchTest.rows(list);
		view(list, 0); // P101, Tai Po Centre
		view(list, 2); // P103, Uptown Plaza
		// Opened only after both details, so the history already holds them.
		SearchActivity search = open();
		ListView history = (ListView) search.findViewById(R.id.listview);
		assertEquals(2, history.getAdapter().getCount());
		// The estate viewed last is listed first.
		assertEquals("Uptown Plaza", history.getAdapter().getItem(0));
		assertEquals("Tai Po Centre", history.getAdapter().getItem(1));

		// Tapping a history row searches for that estate and finishes the search screen.
		history.performItemClick(null, 0, 0);
		List<String> rows = PropSearchTest.rows(results(search));
		assertEquals(4, rows.size());
		for (String row : rows) assertTrue(row, row.contains(", Uptown Plaza|"));
		assertTrue(search.isFinishing());
	}

	@Test
	public void typedKeywordSearchesIt() throws Exception {
		SearchActivity search = open();
		// No estate has been viewed in this test, so the no-record view shows.
		assertEquals(View.VISIBLE, search.findViewById(R.id.layoutNoRecord).getVisibility());
		((EditText) search.findViewById(R.id.SearchKeyword)).setText("Wang Fuk");
		search.findViewById(R.id.SearchSubmit).performClick();
		List<String> rows = PropSearchTest.rows(results(search));
		assertEquals(2, rows.size());
		for (String row : rows) assertTrue(row, row.contains(", Wang Fuk Court|"));
	}

	@Test
	public void clearDeleteAndBack() throws Exception {
		Activity any = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Writes one history entry straight into the default preferences under prophis_record0, so
		// the list has a row without viewing any detail.
		PreferenceManager.getDefaultSharedPreferences(any).edit().putString("prophis_record0", "Tai Po Centre").commit();
		SearchActivity search = open();
		assertEquals(View.VISIBLE, search.findViewById(R.id.listview).getVisibility());
		Screens.click(search, R.string.la_Clear_History);
		assertEquals(View.GONE, search.findViewById(R.id.listview).getVisibility());
		assertEquals(View.VISIBLE, search.findViewById(R.id.layoutNoRecord).getVisibility());
		// and it stays empty the next time
		search = open();
		assertEquals(View.VISIBLE, search.findViewById(R.id.layoutNoRecord).getVisibility());

		EditText keyword = (EditText) search.findViewById(R.id.SearchKeyword);
		keyword.setText("Tai");
		View delete = search.findViewById(R.id.keyword_delete);
		// The delete button shows only while the keyword has text.
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals("", keyword.getText().toString());
		assertEquals(View.GONE, delete.getVisibility());

		search.findViewById(R.id.toolbar_backbtn).performClick();
		assertTrue(search.isFinishing());
	}

	/** Opens the detail of a row and waits until it has loaded. */
	private static void view(PropList list, int position) throws Exception {
		ListView lv = (ListView) list.findViewById(R.id.listView);
		lv.performItemClick(null, position, 0);
		PropDetail detail = Robolectric.buildActivity(PropDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Waits for the detail to load before finishing it; the history test relies on each viewed
		// estate being listed afterwards.
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		detail.finish();
	}

	private static SearchActivity open() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.click(main, R.string.Main_Keyword_Search);
		// The search screen is built from the intent the menu tap sent, since Robolectric does not
		// start it by itself.
		return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static PropList results(SearchActivity search) {
		Intent intent = shadowOf(search).getNextStartedActivity();
		// Fails if the search started anything but the result list.
		assertEquals(PropList.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PropList.class, intent).setup().get();
	}
}
