/*
 * Tests the listing detail screen, PropDetail, against the listing and agent feeds. Each test
 * opens a detail by ref or by tapping through list screens, then reads the screen as text through
 * Screens. It drives the media pager, dialogs, permission requests and map. Whatever the screen
 * starts is read back from the shadow activity rather than run. detail, dialog and press are also
 * used by the share-menu tests.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.Screens.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The listing detail (PropDetail) against the stand-in: stubs/data/listings.xml and agents.xml. */
@RunWith(RobolectricTestRunner.class)
public class PropDetailTest {
	@BeforeClass
	public static void startServers() {
		// Started once so the detail's feeds are served before the first test.
		stubs.FeedServer.start();
	}


	static PropDetail detail(String ref) throws InterruptedException {
		// The cestate extra is passed empty alongside the ref.
		return open(PropDetail.class, new Intent().putExtra("ref", ref).putExtra("cestate", ""));
	}

	/** Taps the first row of a list screen and returns what it opened. */
	static Intent tapRow(Activity list, int listId) {
		// Clicks the row at position 0 through the ListView and returns the intent that click
		// started.
		ListView lv = list.findViewById(listId);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		return shadowOf(list).getNextStartedActivity();
	}

	/** Taps the pager's picture whose URL ends so and returns what it opened. */
	static Intent tapMedia(PropDetail d, String urlEnd) {
		// Checks every page the pager has made and clicks each child whose tag ends with urlEnd.
		// Only pages already made can match.
		ViewPager pager = d.findViewById(R.id.pager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			ViewGroup page = (ViewGroup) pager.getChildAt(i);
			for (int j = 0; j < page.getChildCount(); j++)
				if (String.valueOf(page.getChildAt(j).getTag()).endsWith(urlEnd)) page.getChildAt(j).performClick();
		}
		return shadowOf(d).getNextStartedActivity();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(int button) {
		// Idling the main looper after the click runs whatever the click posted before the next
		// check.
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean checked(Activity a, int id) {
		return ((RadioButton) a.findViewById(id)).isChecked();
	}

	/** The permission the screen asked for is granted (the system's request screen taken off). */
	static void grant(Activity a, String permission) {
		// If the permission request screen is next in the queue, it is taken off first so later
		// intent checks see the real one.
		Intent asked = shadowOf(a).peekNextStartedActivity();
		if (asked != null && asked.getAction().equals(PackageManager.ACTION_REQUEST_PERMISSIONS)) shadowOf(a).getNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
		// Checks the screen asked for this permission first, then answers as granted in the way
		// the system would.
		PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
		assertEquals(permission, r.requestedPermissions[0]);
		a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	@Test
	public void emptyFloorLeavesTheRestOfTheDetail() throws Exception {
		// The detail without a floor still shows its ref, size and remarks.
		String text = Screens.text(detail("P113"));
		assertTrue(text, text.contains("Ref.: TP-1113") && text.contains("578sq ft") && text.contains("Sea view, near the MTR station."));
	}

	@Test
	public void rowOpensTheDetailWithItsMediaPager() throws Exception {
		PropSearcher searcher = open(PropSearcher.class, new Intent());
		((EditText) searcher.findViewById(R.id.editTextBuilding)).setText("Serenity Park");
		// The search is called directly, with one building name filled in.
		searcher.search(null);
		PropList list = open(PropList.class, shadowOf(searcher).getNextStartedActivity());
		PropDetail d = open(PropDetail.class, tapRow(list, R.id.listView));
		String text = Screens.text(d);
		// Each block checks a run of consecutive shown lines: heading, sizes and prices, features,
		// contacts, a nearby transaction and the pager count.
		for (String s : new String[] { "Serenity Park\nTai Po Po Nga Road\nRef.: TP-1106", "745sq ft\nEfficiency (76%)\n980sq ft\n$12.800 M",
				"@$17,181\n@$13,061\nRent $32,000\n@Rent $42.95\n@Rent $32.65\nUpdate Date: 2026-12-10\nOccupation Permit: 2000",
				"High Floor,North-east,3 Rooms 1 Bathroom,Basic\nClose to schools and the market.",
				"Lee Ka Ho1: 91234563\nChan Tai Man2: 91234561\nTai Po Branch3: 2656 1001",
				"2026-10-20\nSerenity Park, Po Nga Road\nFloor: 21\nUnit: H\n1,350 sq ft\n$14.36 M", "1/7\nVR\nVideo\nPhotos" })
			assertTrue(s, text.contains(s));

		// VR, video, then five photos: the segment and the count follow the page, and back
		ViewPager pager = d.findViewById(R.id.pager);
		// Seven pages: VR at 0, video at 1, then five photos. The segment buttons follow the page,
		// and tapping VR goes back to 0.
		assertTrue(checked(d, R.id.btnVr));
		pager.setCurrentItem(1);
		assertTrue(Screens.settle(d).contains("2/7") && checked(d, R.id.btnVideo));
		pager.setCurrentItem(3);
		assertTrue(Screens.settle(d).contains("4/7") && checked(d, R.id.btnPhoto));
		d.findViewById(R.id.btnVr).performClick();
		assertEquals(0, pager.getCurrentItem());

		// Tapping the VR picture opens WebViewer on the listing's VR page; the video picture opens
		// its video page.
		Intent vr = tapMedia(d, "P106_vr.png");
		assertEquals(WebViewer.class.getName(), vr.getComponent().getClassName());
		assertEquals("https://app.listings.example/vr/P106.html", vr.getStringExtra("link"));
		assertEquals("https://app.listings.example/video/P106.html", tapMedia(d, "P106_video.png").getStringExtra("link"));
		// The pager moves to the photos so that photo's page is made before it is tapped.
		pager.setCurrentItem(3);
		Screens.settle(d);
		PhotoViewerV2 viewer = open(PhotoViewerV2.class, tapMedia(d, "P106_2.png"));
		ViewPager photos = viewer.findViewById(R.id.pager);
		// The viewer opens on the tapped photo, second of the five.
		assertEquals(1, photos.getCurrentItem());
		assertEquals(5, photos.getAdapter().getCount());
	}

	@Test
	public void photoThatFailedToLoadShowsThePlaceholderWhenPagedBackTo() throws Exception {
		// no such upload, so the stand-in answers 404; page 2 drops page 0 and going back makes it again
		String missing = "https://app.listings.example/img/upload/P101_9.jpg", img = "https://app.listings.example/img/P101_";
		PhotoViewerV2 viewer = open(PhotoViewerV2.class, new Intent().putExtra("photo", new String[] { missing, img + "1.png", img + "2.png" }));
		ViewPager pager = viewer.findViewById(R.id.pager);
		// Jumping without smooth scroll drops page 0, so returning to it rebuilds the page.
		pager.setCurrentItem(2, false);
		Screens.settle(viewer);
		pager.setCurrentItem(0, false);
		Screens.settle(viewer);
		ImageView shown = pager.findViewWithTag(missing);
		// The rebuilt image is compared with the placeholder through their shared constant state.
		assertEquals(viewer.getDrawable(R.drawable.placeholder).getConstantState(), shown.getDrawable().getConstantState());
	}

	@Test
	public void unknownRefShowsNoRecord() throws Exception {
		String text = Screens.text(detail("P999"));
		assertTrue(text.contains("No record found"));
		// An unknown ref shows only the no-record notice, without any detail fields.
		assertFalse(text.contains("Ref.:"));
	}

	@Test
	public void contactRowAsksThenCalls() throws Exception {
		PropDetail d = detail("P106");
		d.findViewById(R.id.tablerowContact2).performClick();
		// A contact row asks before calling, naming the contact.
		assertEquals("Call Chan Tai Man?", shadowOf(dialog()).getTitle());
		// The call goes ahead on the negative button. The first time, it asks for the phone
		// permission first.
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(d).peekNextStartedActivity().getAction());
		grant(d, Manifest.permission.CALL_PHONE);
		assertEquals("tel:91234561", shadowOf(d).getNextStartedActivity().getDataString());

		d.findViewById(R.id.tablerowContact3).performClick();
		// The permission is already held now, so the branch row's call starts at once, its number
		// kept with its space.
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent call = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:2656 1001", call.getDataString());
	}

	@Test
	public void chineseDetailWhatsappAndMortgage() throws Exception {
		// The Taiwan locale switches the detail to Chinese labels and units.
		Language.setLocale(RuntimeEnvironment.getApplication(), Locale.TAIWAN);
		PropDetail d = detail("P104");
		String text = Screens.text(d);
		for (String s : new String[] { "宏福苑\n大埔 廣福道\n編號： TP-1104", "455呎", "綠表價\n$428 萬", "$560 萬", "黃小玲1: 91234562" })
			assertTrue(s, text.contains(s));

		d.showAlertDialogWhatsapp(null);
		String wa = shadowOf(d).getNextStartedActivity().getDataString();
		assertTrue(wa, wa.startsWith("https://api.whatsapp.com/send?phone=85291234562&text="));
		// The message is the URL-decoded text after "&text=", which is six characters long.
		String msg = java.net.URLDecoder.decode(wa.substring(wa.indexOf("&text=") + 6), "UTF-8");
		assertTrue(msg, msg.contains("TP-1104\n宏福苑\n") && msg.contains("$428萬") && msg.endsWith("special_prop_detail.php?ref=P104"));

		d.mortcal(null);
		Intent m = shadowOf(d).getNextStartedActivity();
		assertEquals(MortCalEx.class.getName(), m.getComponent().getClassName());
		// Each calculator button passes its price in the units shown with 萬: 428 for the first
		// price and 560 for the second.
		assertEquals("428", m.getStringExtra("price"));
		d.mortcal2(null);
		assertEquals("560", shadowOf(d).getNextStartedActivity().getStringExtra("price"));
	}

	@Test
	public void mapShowsTheListingAndTheCurrentLocation() throws Exception {
		PropDetail d = detail("P101");
		d.findViewById(R.id.btnMap).performClick();
		String map = Screens.settle(d);
		// The map view puts a marker titled with the building at the listing's coordinates and
		// hides the detail text.
		assertTrue(map, map.contains("Marker \"Tai Po Centre\" at lat/lng: (22.45,114.164)"));
		assertFalse(map.contains("Ref.:"));

		d.streetview(null);
		Intent street = shadowOf(d).getNextStartedActivity();
		assertEquals("com.google.android.apps.maps", street.getPackage());
		// Street View is handed to the maps app with the coordinates written to four decimals.
		assertTrue(street.getDataString().startsWith("google.streetview:cbll=22.4500,114.1640"));

		// no location on the device: asked for the permission, then it gives up after its wait
		d.goCurrentLocation(null);
		grant(d, Manifest.permission.ACCESS_FINE_LOCATION);
		// While it waits for a fix, the second loading layout shows.
		assertTrue(d.findViewById(R.id.layoutLoading2).getVisibility() == View.VISIBLE);
		// After eight seconds without a location, the screen gives up with a failure toast and
		// adds no current-location marker.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
		assertEquals("GPS定位未能成功, 請再試!", ShadowToast.getTextOfLatestToast());
		assertFalse(Screens.text(d).contains("目前位置"));

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.44);
		here.setLongitude(114.17);
		here.setTime(System.currentTimeMillis());
		// With a last known GPS fix set, the next try places a current-location marker and moves
		// the camera there.
		shadowOf((LocationManager) d.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		d.goCurrentLocation(null);
		map = Screens.settle(d);
		assertTrue(map, map.contains("Marker \"Tai Po Centre\"") && map.contains("Marker \"目前位置\" at lat/lng: (22.44,114.17)"));
		assertTrue(map.contains("Camera at lat/lng: (22.44,114.17)"));
	}

	@Test
	public void agentBlockFromAgentPropListCallsOrMails() throws Exception {
		AgentList agents = open(AgentList.class, new Intent());
		// Goes from the agent list to the first agent's listings and opens the first listing.
		AgentPropList props = open(AgentPropList.class, tapRow(agents, android.R.id.list));
		PropDetail d = open(PropDetail.class, tapRow(props, android.R.id.list));
		String text = Screens.text(d);
		assertTrue(text, text.contains("Chan Tai Man\nTel: 91234561\nEmail: taiman.chan@agency-site.example\nS-123456"));
		// Opened from an agent, the detail shows that agent's block and hides the usual contact
		// rows.
		assertEquals(View.GONE, d.findViewById(R.id.layoutContact).getVisibility());

		d.findViewById(R.id.tablerowAgent).performClick();
		// The agent row offers calling or mailing; calling asks for the phone permission first.
		assertEquals("[Call Now, Email Contact]", java.util.Arrays.toString(shadowOf(dialog()).getItems()));
		shadowOf(dialog()).clickOnItem(0);
		grant(d, Manifest.permission.CALL_PHONE);
		assertEquals("tel:91234561", shadowOf(d).getNextStartedActivity().getDataString());

		d.findViewById(R.id.tablerowAgent).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// Mailing goes through a chooser wrapping an ACTION_SEND intent addressed to the agent.
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("taiman.chan@agency-site.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}
}
