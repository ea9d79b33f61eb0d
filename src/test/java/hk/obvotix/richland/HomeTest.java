/*
 * Checks the home screen built by MainActivity against the feed from stubs.FeedServer: the agent,
 * featured and first-hand blocks, price colouring, the Chinese locale, taps that open other
 * screens, quick search and the hearts. Each test calls home(), which builds the activity and
 * returns only after the feed is shown, and open() builds the activity named by the intent a tap
 * sent. Screens.settle returns the screen's text, one view a line, with images as their id in
 * brackets as the expected strings show.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.Screens.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The home screen (MainActivity with HomeFragment) against the stand-in's feed (stubs/data). */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@BeforeClass
	public static void startServers() {
		// Started once for the whole class, so every test reads the same feed.
		stubs.FeedServer.start();
	}

	/**
	 * Builds the home screen and returns once the first featured building name has text, the sign
	 * that the feed has been applied; settle then lets the rest of the screen finish.
	 */
	static MainActivity home() throws InterruptedException {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.waitUntil(() -> ((TextView) main.findViewById(R.id.textBuilding0)).length() > 0);
		Screens.settle(main);
		return main;
	}

	static <T extends android.app.Activity> T open(Class<T> screen, Intent sent) throws InterruptedException {
		// Checks the intent names the expected activity before building it, so a tap that opens
		// the wrong screen fails here rather than later.
		assertEquals(screen.getName(), sent.getComponent().getClassName());
		return Screens.open(screen, sent);
	}

	@Test
	public void showsTheFeed() throws Exception {
		String shown = Screens.settle(home());
		// six agent tiles: picture, Chinese and English name
		assertTrue(shown, shown.contains("[agentPhoto0]\n陳大文\nChan Tai Man\n[agentPhoto1]\n黃小玲\nWong Siu Ling\n"));
		assertTrue(shown.contains("[agentPhoto5]\n林詠詩\nLam Wing Sze\n"));
		// featured P104 (green form), P106, P109: picture, heart, building, subtitle, gross, price, remark
		assertTrue(shown.contains("[imagePhoto0]\n[icon_myfav1]\nWang Fuk Court\nGreen form, HOS\n600 sq ft\nGreen Form $4.28M / $5.60M\nOwner keen to sell, viewing any time.\n"));
		assertTrue(shown.contains("[imagePhoto1]\n[icon_myfav2]\nSerenity Park\n3 rooms, open view\n980 sq ft\n$12.80M\nClose to schools and the market.\n"));
		// P109's remark comes as an empty element: the rest of the feed still shows
		assertTrue(shown.contains("[imagePhoto2]\n[icon_myfav3]\nProvidence Bay\nSea view, 4 rooms\n1350 sq ft\n$23.80M\n[imageThumbnail]"));
		// the first-hand strip
		assertTrue(shown.contains("[imageThumbnail]\n大埔新峰\nTai Po Uptown Residence\n[imageThumbnail]\n湖畔壹號\nLakeside One\n"));
	}

	@Test
	public void greenFormPriceIsGreenOthersAreNot() throws Exception {
		MainActivity main = home();
		Spanned green = (Spanned) ((TextView) main.findViewById(R.id.textPrice0)).getText();
		// Only the green form part is coloured: exactly one span, covering "Green Form $4.28M" and
		// not the " / $5.60M" after it.
		ForegroundColorSpan[] spans = green.getSpans(0, green.length(), ForegroundColorSpan.class);
		assertEquals(1, spans.length);
		assertEquals(0xFF009000, spans[0].getForegroundColor());
		assertEquals("Green Form $4.28M", green.subSequence(green.getSpanStart(spans[0]), green.getSpanEnd(spans[0])).toString());
		// A listing with no green form price comes as plain text with no span at all.
		assertFalse(((TextView) main.findViewById(R.id.textPrice1)).getText() instanceof Spanned);
	}

	@Test
	public void inChineseTheFeedAndTheFirstHandLinkAreChinese() throws Exception {
		// The stored language is set before home() so the screen is built in Traditional Chinese;
		// the first-hand link then carries lang=zh-tw.
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		MainActivity main = home();
		assertEquals("宏福苑", ((TextView) main.findViewById(R.id.textBuilding0)).getText().toString());
		assertEquals("綠表價 $428萬 / $560萬", ((TextView) main.findViewById(R.id.textPrice0)).getText().toString());
		((RecyclerView) main.findViewById(R.id.rv2)).getChildAt(0).performClick();
		assertEquals("http://firsthand.example/firsthand_detail_app.php?id=FH01&lang=zh-tw", shadowOf(main).getNextStartedActivity().getStringExtra("link"));
	}

	@Test
	public void featuredListingOpensItsDetail() throws Exception {
		MainActivity main = home();
		// imagePhoto1 is the second featured listing, so its intent carries P106 and its detail
		// shows TP-1106.
		main.findViewById(R.id.imagePhoto1).performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("P106", sent.getStringExtra("ref"));
		String shown = Screens.settle(open(PropDetail.class, sent));
		assertTrue(shown, shown.contains("TP-1106"));
	}

	@Test
	public void agentTileOpensThatAgentsListings() throws Exception {
		MainActivity main = home();
		// agentPhoto2 is the third tile; its intent carries the agent id that AgentPropList loads.
		main.findViewById(R.id.agentPhoto2).performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals("agt03", sent.getStringExtra("usrid"));
		String shown = Screens.settle(open(AgentPropList.class, sent));
		// agt03's card and listings (P105 is first)
		assertTrue(shown, shown.contains("Lee Ka Ho\n"));
		assertTrue(shown, shown.contains("Heng Tai House, Fu Heng Estate\n"));
	}

	@Test
	public void firstHandProjectOpensItsPageAndSharesIt() throws Exception {
		MainActivity main = home();
		((RecyclerView) main.findViewById(R.id.rv2)).getChildAt(1).performClick();
		Intent sent = shadowOf(main).getNextStartedActivity();
		String page = "http://firsthand.example/firsthand_detail_app.php?id=FH02";
		// The link is the page plus the language; the shared text ends with the bare page, without
		// the lang parameter.
		assertEquals(page + "&lang=en", sent.getStringExtra("link"));
		WebViewer viewer = open(WebViewer.class, sent);
		assertEquals(page + "&lang=en", shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
		// The Share button is found by its label inside layoutMain.
		button(viewer.findViewById(R.id.layoutMain), viewer.getString(R.string.Share)).performClick();
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		// Sharing goes through a chooser whose EXTRA_INTENT holds the SEND intent carrying the
		// text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(page));
	}

	@Test
	public void quickSearchWithEnterAndWithTheIcon() throws Exception {
		MainActivity main = home();
		// the top bar holds a hidden SearchKeyword of its own
		EditText keyword = main.findViewById(R.id.layoutHome).findViewById(R.id.SearchKeyword);
		// "Centre": Tai Po Centre (4) in Tai Po; Wing Fai and Sheung Shui Centre elsewhere
		keyword.setText("Centre");
		// Both the press and the release are sent, so the check below can show that only one
		// search starts.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		Intent sent = shadowOf(main).getNextStartedActivity();
		// With the spinner left as it is the district extra is 1; after setSelection(1) below it
		// is 2.
		assertEquals(1, sent.getIntExtra("district", -1));
		assertEquals("Centre", sent.getStringExtra("building"));
		PropList list = open(PropList.class, sent);
		assertEquals(4, rows(list));
		assertTrue(Screens.text(list).contains("Block 7, Tai Po Centre"));
		// the key's release searches no second time
		assertEquals(null, shadowOf(main).getNextStartedActivity());

		((Spinner) main.findViewById(R.id.spinnerDistrict)).setSelection(1);
		keyword.setText("");
		main.findViewById(R.id.prop_search).performClick();
		sent = shadowOf(main).getNextStartedActivity();
		assertEquals(2, sent.getIntExtra("district", -1));
		assertEquals("", sent.getStringExtra("building"));
		// 30 rows in all, counted after rows() has paged to the end.
		assertEquals(30, rows(open(PropList.class, sent)));
	}

	/** Scrolls the results to the end, page by page, and counts them. */
	static int rows(PropList list) throws InterruptedException {
		ListView lv = list.findViewById(R.id.listView);
		// Selecting the last item on each pass scrolls to the end so further pages load; the wait
		// ends once the last item's view type is no longer IGNORE_ITEM_VIEW_TYPE, and the count
		// then covers every page.
		Screens.waitUntil(() -> {
			ListAdapter a = lv.getAdapter();
			// Until the adapter is set there is nothing to scroll.
			if (a == null) return false;
			lv.setSelection(a.getCount() - 1);
			return a.getItemViewType(a.getCount() - 1) != ListAdapter.IGNORE_ITEM_VIEW_TYPE;
		});
		return lv.getAdapter().getCount();
	}

	@Test
	public void heartsShowStoreAndRemoveAndTheCountFollows() throws Exception {
		// P109 is stored before the screen is built, so the third featured heart starts on and the
		// count starts at one; commit writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("favorites", "P109").commit();
		MainActivity main = home();
		ImageView heart2 = main.findViewById(R.id.icon_myfav2), heart3 = main.findViewById(R.id.icon_myfav3);
		Button count = main.findViewById(R.id.btnMyfav);
		assertEquals(R.drawable.icon_proplist_fav_off, shadowOf(heart2.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.icon_proplist_fav_on, shadowOf(heart3.getDrawable()).getCreatedFromResId());
		assertTrue(count.getText().toString().contains("(1)"));

		heart2.performClick();
		// The tap adds P106, so the stored string holds both ids, comma-separated.
		assertEquals("P106,P109", myFavUtility.getFavoriteString(main));
		assertEquals(R.drawable.icon_proplist_fav_on, shadowOf(heart2.getDrawable()).getCreatedFromResId());
		assertTrue(count.getText().toString().contains("(2)"));
		heart3.performClick();
		assertEquals("P106", myFavUtility.getFavoriteString(main));
		assertEquals(R.drawable.icon_proplist_fav_off, shadowOf(heart3.getDrawable()).getCreatedFromResId());
		assertTrue(count.getText().toString().contains("(1)"));
		heart2.performClick();
		// With both removed the string is empty and the label shows (0).
		assertEquals("", myFavUtility.getFavoriteString(main));
		assertEquals(R.drawable.icon_proplist_fav_off, shadowOf(heart2.getDrawable()).getCreatedFromResId());
		assertTrue(count.getText().toString().contains("(0)"));
	}

}
