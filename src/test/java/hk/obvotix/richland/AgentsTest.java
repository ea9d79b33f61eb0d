/*
 * Robolectric tests that drive the agent screens against the stub feed server, which is started
 * once for the class. They open the agent list from the home menu and tap an agent to open that
 * agent's listings. They check the rows' rent, price, colour and favourite toggle, and the extras
 * of the detail intent. Helpers build a screen from a captured intent and wait for its loading
 * view to hide. They also scroll a list and idle the main looper so rows exist, and search the
 * visible view tree for a text. One test switches the stored language and resumes the screens to
 * check that they rebuild and load again in the new language.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The agent list from the home menu, an agent's listings, and the listing's detail intent. */
@RunWith(RobolectricTestRunner.class)
public class AgentsTest {
	@BeforeClass
	public static void startServers() {
		stubs.FeedServer.start();
	}

	/**
	 * Builds and resumes the screen from the intent the previous screen started. It then blocks
	 * until the loading layout is gone, so the list data has arrived before any assertion.
	 */
	static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		Screens.waitUntil(() -> activity.findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		Screens.settle(activity);
		return activity;
	}

	/** The row shown for a position, after scrolling the list to it. */
	static View row(ListView list, int position) throws InterruptedException {
		list.setSelection(position);
		// Idles the main looper five times for 50 ms so the list lays out and the scrolled-to row
		// is attached. getChildAt is relative to the first visible row: position 5 with first
		// visible 3 is child 2.
		for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static View withText(View v, String text) {
		// Hidden branches are skipped, so a label inside a gone layout is never matched.
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	static AgentList agentList() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Clicks the home menu entry by its localized label. Robolectric records the started
		// intent instead of launching the screen.
		withText(main.findViewById(R.id.layoutMain), main.getString(R.string.Nav_AgentList)).performClick();
		return open(AgentList.class, shadowOf(main).getNextStartedActivity());
	}

	static void tap(ListView list, int position) throws InterruptedException {
		list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
	}

	static int fav(ImageView icon) {
		// Identifies the heart icon by the drawable resource it was created from.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void agentListOpensTheAgentsListingsAndTheirDetail() throws Exception {
		AgentList agents = agentList();
		String shown = Screens.text(agents);
		assertTrue(shown, shown.contains("[imagePic1]\nChan Tai Man\nTel: 91234561\nEmail: taiman.chan@agency-site.example\nS-123456\n"));
		ListView list = agents.findViewById(android.R.id.list);
		assertEquals(Arrays.asList("Chan Tai Man", "Wong Siu Ling", "Lee Ka Ho", "Cheung Mei Yee", "Ho Chi Keung", "Lam Wing Sze"), agents.mEngname);

		tap(list, 1);
		AgentPropList props = open(AgentPropList.class, shadowOf(agents).getNextStartedActivity());
		shown = Screens.text(props);
		assertTrue(shown, shown.contains("[imageAgentPic1]\nWong Siu Ling\nTel: 91234562\nEmail: siuling.wong@agency-site.example\nS-234567\n"));
		// agt02's listings only (listings.xml)
		assertEquals(Arrays.asList("P103", "P104", "P113", "P117", "P124", "P128"), props.mRef);
		ListView rows = props.findViewById(android.R.id.list);
		// P103 is for lease only: no price, the rent; P104 a green form sale, priced in green
		View lease = row(rows, 0);
		assertEquals(View.GONE, lease.findViewById(R.id.textPrice).getVisibility());
		assertEquals("Rent: $15,800", ((TextView) lease.findViewById(R.id.textRent)).getText().toString());
		View gf = row(rows, 1);
		TextView price = gf.findViewById(R.id.textPrice);
		assertEquals("Green Form $4.280M", price.getText().toString());
		assertEquals(props.getResources().getColor(R.color.gfPriceTextColor), price.getCurrentTextColor());
		assertEquals(props.getString(R.string.Price_HP) + " $5.600M", ((TextView) gf.findViewById(R.id.textHosprice)).getText().toString());
		ImageView heart = gf.findViewById(R.id.icon_myfav);
		assertEquals(R.drawable.icon_proplist_fav_off, fav(heart));
		heart.performClick();
		assertEquals(R.drawable.icon_proplist_fav_on, fav(heart));
		assertTrue(myFavUtility.getFavoriteString(props).contains("P104"));

		// Tapping the same row passes the agent's card data on to the detail screen as extras.
		tap(rows, 1);
		Intent detail = shadowOf(props).getNextStartedActivity();
		assertEquals(PropDetail.class.getName(), detail.getComponent().getClassName());
		Bundle b = detail.getExtras();
		assertEquals("P104", b.getString("ref"));
		assertEquals("agt02", b.getString("usrid"));
		assertEquals("Wong Siu Ling", b.getString("engname"));
		assertEquals("Tel: 91234562", b.getString("post"));
		assertEquals("Email: siuling.wong@agency-site.example", b.getString("email"));
		assertEquals("S-234567", b.getString("licno"));
		assertNotNull(b.getString("pic1"));
	}

	@Test
	public void listsLoadAgainFromTheFirstInANewLanguage() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		withText(main.findViewById(R.id.layoutMain), main.getString(R.string.Nav_AgentList)).performClick();
		ActivityController<AgentList> agents = Robolectric.buildActivity(AgentList.class, shadowOf(main).getNextStartedActivity()).setup();
		Screens.waitUntil(() -> agents.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		tap(agents.get().findViewById(android.R.id.list), 1);
		ActivityController<AgentPropList> props = Robolectric.buildActivity(AgentPropList.class, shadowOf(agents.get()).getNextStartedActivity()).setup();
		Screens.waitUntil(() -> props.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);

		// The language is stored directly in preferences. Resuming each controller then finds its
		// built locale stale and runs onChangeLocale. The asserts check that the listings keep the
		// same six refs and that the agent list holds exactly six names.
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		String shown = Screens.text(Screens.resume(props));
		assertEquals(Arrays.asList("P103", "P104", "P113", "P117", "P124", "P128"), props.get().mRef);
		assertTrue(shown, shown.contains("\n租金： $15,800\n"));
		// The agent list lies below the listings in the back stack and is rebuilt only when it is
		// resumed in turn.
		shown = Screens.text(Screens.resume(agents));
		assertTrue(shown, shown.contains("\nChan Tai Man\n電話：91234561\n"));
		assertEquals(6, agents.get().mEngname.size());
	}

	@Test
	public void agentWithoutListingsShowsNoRecord() throws Exception {
		AgentList agents = agentList();
		tap(agents.findViewById(android.R.id.list), 5);
		AgentPropList props = open(AgentPropList.class, shadowOf(agents).getNextStartedActivity());
		// The sixth agent, at position 5, has no listings in the feed, so the no-record layout
		// shows and the list is hidden.
		assertEquals("agt06", props.agentInfoUsrid);
		assertEquals(View.VISIBLE, props.findViewById(R.id.layoutNoRecord).getVisibility());
		assertFalse(props.findViewById(android.R.id.list).isShown());
	}
}
