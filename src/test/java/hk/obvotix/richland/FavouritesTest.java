/*
 * Drives the favourite heart through a search result list, the property detail and the home
 * screen, checking that each screen shows the same stored favourites. The search form, list and
 * row helpers come from PropSearchTest, and Screens.waitUntil waits for background loads. Order
 * matters: the heart is set on the list, the list is rebuilt and the detail opened from it, and
 * the home screen is built last so it reads the state the earlier taps left.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.PropSearchTest.heartOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedServer;

/** The heart shows what is stored, on the list rows, the detail and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
	@Before
	public void server() {
		// Called before each test so the screens below have a feed to load.
		FeedServer.start();
	}

	@Test
	public void heartShowsTheStoredStateOnEveryScreen() throws Exception {
		PropSearcher form = PropSearchTest.openForm();
		PropSearchTest.type(form, R.id.editTextBuilding, "Wang Fuk");
		PropList list = PropSearchTest.search(form);
		PropSearchTest.rows(list);
		View heart = PropSearchTest.row(list, 0).findViewById(R.id.icon_myfav); // P104
		assertFalse(heartOn(heart));
		// An odd number of taps ends on, so the state carried into the rest of the test is one
		// stored favourite.
		heart.performClick();
		assertTrue(heartOn(heart));
		heart.performClick();
		assertFalse(heartOn(heart));
		heart.performClick();
		assertTrue(heartOn(heart));
		// The next list is a new activity, so it can only learn the heart from what was stored.
		list.finish();

		// It survives leaving the list, and the detail shows it; a tap there takes it off.
		list = PropSearchTest.search(form);
		PropSearchTest.rows(list);
		assertTrue(heartOn(PropSearchTest.row(list, 0).findViewById(R.id.icon_myfav)));
		// Row 1 was never tapped, so only the tapped listing counts as a favourite.
		assertFalse(heartOn(PropSearchTest.row(list, 1).findViewById(R.id.icon_myfav)));
		((ListView) list.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		PropDetail detail = Robolectric.buildActivity(PropDetail.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// The detail loads in the background; its heart is read only once the loading layout is
		// gone.
		Screens.waitUntil(() -> detail.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		View detailHeart = detail.findViewById(R.id.icon_myfav);
		assertTrue(heartOn(detailHeart));
		detailHeart.performClick();
		assertFalse(heartOn(detailHeart));
		detailHeart.performClick();
		// Ending on leaves one favourite stored for the home screen built next.
		assertTrue(heartOn(detailHeart));

		// The home screen's featured P104 (slot 6) shows it, and the count on the menu.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.waitUntil(() -> Screens.text(main).contains("[icon_myfav1]"));
		View homeHeart = main.findViewById(R.id.icon_myfav1);
		assertTrue(heartOn(homeHeart));
		assertFalse(heartOn(main.findViewById(R.id.icon_myfav2)));
		// The menu button's label carries the number of stored favourites, one here.
		assertTrue(((Button) main.findViewById(R.id.btnMyfav)).getText().toString().contains("1"));
		homeHeart.performClick();
		assertFalse(heartOn(homeHeart));
		// After the last tap nothing is stored, so the saved favourites string is empty.
		assertEquals("", myFavUtility.getFavoriteString(main));
	}
}
