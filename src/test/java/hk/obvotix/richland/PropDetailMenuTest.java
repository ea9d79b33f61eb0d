/*
 * Tests PropDetail's share menu and its enquiry form. menu() taps the share button and returns the
 * dialog's items as one string to compare with LOGGED_OUT or AGENT_MENU; choose() clicks an item
 * of the latest dialog. login() runs the AgentLogin that PropDetail started. Only when that login
 * finishes does it hand the result back and settle the detail, so the menu the detail reopens can
 * be read. The agent's login time sits in the default SharedPreferences, and loggedInMinutesAgo
 * rewinds it to test expiry.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.PropDetailTest.detail;
import static hk.obvotix.richland.PropDetailTest.dialog;
import static hk.obvotix.richland.Screens.open;
import static hk.obvotix.richland.PropDetailTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** PropDetail's share menu (share, agent and admin login, photo upload) and its enquiry form. */
@RunWith(RobolectricTestRunner.class)
public class PropDetailMenuTest {
	/**
	 * The menu items before and after an agent logs in, in dialog order.
	 */
	static final String LOGGED_OUT = "[Share To Friend, Agent Login & Share, Cancel]";
	static final String AGENT_MENU = "[Share To Friend, Agent Share, Logout, Cancel]";

	@BeforeClass
	public static void startServers() {
		stubs.FeedServer.start();
	}

	static String menu(PropDetail d) {
		d.findViewById(R.id.toolbar_sharebtn).performClick();
		return Arrays.toString(shadowOf(dialog()).getItems());
	}

	static void choose(int item) {
		shadowOf(dialog()).clickOnItem(item);
	}

	/** The text PropDetail handed to the share chooser. */
	static String shared(PropDetail d) {
		// Sharing goes through a chooser; the text sits in the wrapped intent's EXTRA_TEXT.
		Intent chooser = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Types the password into the AgentLogin PropDetail opened and hands its answer back. */
	static AgentLogin login(PropDetail d, Intent asked, String password) throws InterruptedException {
		assertEquals(AgentLogin.class.getName(), asked.getComponent().getClassName());
		AgentLogin login = open(AgentLogin.class, asked);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		// The click handler is called directly; it does not use its View argument.
		login.loginOnClick(null);
		// An empty password keeps AgentLogin open, so there is no result to deliver.
		if (login.isFinishing()) {
			shadowOf(d).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
			Screens.settle(d);
		}
		return login;
	}

	@Test
	public void shareToFriendSendsTheTextWithItsLink() throws Exception {
		PropDetail d = detail("P104");
		assertEquals(LOGGED_OUT, menu(d));
		choose(0);
		String text = shared(d);
		// The shared text opens with the agency name and the building, and it carries the price.
		assertTrue(text, text.startsWith("Richland Property Agency\nWang Fuk Court\n") && text.contains("Price: $4.280 Million"));
		// The last line links to the listing's page by its ref.
		assertTrue(text, text.endsWith("\nDetail: http://www.agency-site.example/eng/special_prop_detail.php?ref=P104"));
	}

	@Test
	public void agentLoginRefusesEmptyAndWrongPasswords() throws Exception {
		PropDetail d = detail("P104");
		menu(d);
		choose(1);
		Intent asked = shadowOf(d).getNextStartedActivity();
		AgentLogin empty = login(d, asked, "");
		assertFalse(empty.isFinishing());
		// An empty password is refused in AgentLogin itself, with a prompt.
		assertEquals("Please enter the password", shadowOf(dialog()).getMessage().toString());

		login(d, asked, "wrong");
		// A wrong password reaches PropDetail, which shows this alert.
		assertEquals("Password is not correct, Please try again!", shadowOf(dialog()).getTitle().toString());
		press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button offers the login again by starting another AgentLogin, and the menu
		// stays logged out.
		assertEquals(AgentLogin.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
		assertEquals(LOGGED_OUT, menu(d));
	}

	@Test
	public void agentLoginLastsThirtyMinutesAndLogsOut() throws Exception {
		PropDetail d = detail("P104");
		menu(d);
		choose(1);
		login(d, shadowOf(d).getNextStartedActivity(), "wong2345");
		// A good login reopens the menu in its agent form without another tap.
		assertEquals(AGENT_MENU, Arrays.toString(shadowOf(dialog()).getItems()));
		choose(1);
		// Agent Share adds the agent's blog parameter to the listing link.
		assertTrue(shared(d).endsWith("special_prop_detail.php?ref=P104&blog=agt02"));

		assertEquals(AGENT_MENU, menu(d));
		// The third agent item logs out; the next menu is back to the logged-out form.
		choose(2);
		assertEquals("You have been successfully logged out.", shadowOf(dialog()).getTitle().toString());
		assertEquals(LOGGED_OUT, menu(d));

		choose(1);
		login(d, shadowOf(d).getNextStartedActivity(), "chan1234");
		// 29 minutes after login the agent menu remains; at 31 it is gone, so the login lasts 30
		// minutes from the stored time.
		loggedInMinutesAgo(d, 29);
		assertEquals(AGENT_MENU, menu(d));
		loggedInMinutesAgo(d, 31);
		assertEquals(LOGGED_OUT, menu(d));
	}

	/** Moves the stored time of the agent's login back. */
	static void loggedInMinutesAgo(PropDetail d, int minutes) {
		// commit() writes synchronously, so the next menu read sees the new time. The long
		// multiplier keeps minutes times 60,000 in long arithmetic.
		PreferenceManager.getDefaultSharedPreferences(d).edit()
			.putLong("agentloginlastauthtime_record", System.currentTimeMillis() - minutes * 60000L).commit();
	}

	@Test
	public void adminUploadsAPickedPhoto() throws Exception {
		PropDetail d = detail("P104");
		// The dot count before the upload is compared with the reloaded screen.
		int photos = ((LinearLayout) d.findViewById(R.id.photoPagerCountDots)).getChildCount();
		// a first try without the branch's password: PropDetail asks for it with AgentLogin
		d.onActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("password", ""));
		Screens.settle(d);
		Intent asked = shadowOf(d).getNextStartedActivity();
		// The login PropDetail asks for names the listing's branch.
		assertEquals("Tai Po Branch", asked.getStringExtra("cbranch"));
		login(d, asked, "tp-admin-2287");
		// After the branch login the menu offers picking from the phone's photos as its second
		// item.
		assertEquals("[代理登入 - 分享樓盤, 從手機相片集中選取, 登出, 取消]", Arrays.toString(shadowOf(dialog()).getItems()));
		choose(1);
		Intent pick = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		// The picked picture is a real file in the cache dir, returned as a file URI as a gallery
		// would.
		Files.copy(Paths.get("stubs/data/placeholder.png"), picture.toPath());
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		// Cancel: the gallery is offered again
		Intent upload = shadowOf(d).getNextStartedActivity();
		PropDetailUploadPhoto screen = open(PropDetailUploadPhoto.class, upload);
		assertTrue(Screens.text(screen).contains("[imagePhoto]"));
		// Cancelling returns RESULT_CANCELED, and PropDetail then starts the gallery pick again.
		screen.cancel(null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		shadowOf(d).receiveResult(upload, Activity.RESULT_CANCELED, null);
		pick = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		upload = shadowOf(d).getNextStartedActivity();
		screen = open(PropDetailUploadPhoto.class, upload);
		screen.upload(null);
		// The upload runs asynchronously; the screen finishes only when it is done.
		Screens.waitUntil(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("The photo has been uploaded.", ShadowToast.getTextOfLatestToast());
		shadowOf(d).receiveResult(upload, Activity.RESULT_OK, null);
		// A successful upload makes PropDetail finish and start itself again. The reloaded screen
		// shows one more photo dot.
		assertTrue(d.isFinishing());
		PropDetail reloaded = open(PropDetail.class, shadowOf(d).getNextStartedActivity());
		assertEquals(photos + 1, ((LinearLayout) reloaded.findViewById(R.id.photoPagerCountDots)).getChildCount());
	}

	@Test
	public void enquiryRefusesBadFieldsAndSendsAGoodOne() throws Exception {
		PropDetail d = detail("P104");
		d.enquiryOnClick(null);
		Intent asked = shadowOf(d).getNextStartedActivity();
		PropEnquiry e = open(PropEnquiry.class, asked);
		// Each row holds a name, an e-mail and the message expected: first an empty name, then an
		// incomplete address.
		String[][] tries = { { "", "ann@mail.example", "Please enter your name." }, { "Ann Lee", "ann@mail", "Please enter a valid e-mail address." } };
		for (String[] t : tries) {
			((EditText) e.findViewById(R.id.editTextName)).setText(t[0]);
			((EditText) e.findViewById(R.id.editTextEmail)).setText(t[1]);
			e.send(null);
			assertEquals(t[2], shadowOf(dialog()).getMessage().toString());
			// Dismissing the message leaves the form open for another try.
			press(AlertDialog.BUTTON_POSITIVE);
			assertFalse(e.isFinishing());
		}
		((EditText) e.findViewById(R.id.editTextEmail)).setText("ann@mail.example");
		((EditText) e.findViewById(R.id.editTextMessage)).setText("Viewing on Sunday?");
		// The name stays from the last try and only the e-mail is corrected. The phone is left
		// empty, hence "phone=" in the stored record.
		e.send(null);
		Screens.waitUntil(() -> "Your enquiry has been sent. Thank you.".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Reads back what the server kept of the enquiry.
		String kept = new String(new URL("http://localhost/stub/enquiries").openStream().readAllBytes(), "UTF-8");
		assertTrue(kept, kept.contains("ref=P104; name=Ann Lee; email=ann@mail.example; phone=; message=Viewing on Sunday?"));

		// the listing's server does not answer: the form stays
		PropEnquiry lost = open(PropEnquiry.class, new Intent(asked).putExtra("webser", "http://localhost:9/"));
		((EditText) lost.findViewById(R.id.editTextName)).setText("Ann Lee");
		((EditText) lost.findViewById(R.id.editTextEmail)).setText("ann@mail.example");
		lost.send(null);
		// The connection failure arrives asynchronously as a dialog asking to connect.
		Screens.waitUntil(() -> String.valueOf(shadowOf(dialog()).getMessage()).contains("connect to the internet"));
		assertFalse(lost.isFinishing());
	}
}
