/*
 * Runs SplashScreen under Robolectric. With a network it starts MainActivity and finishes. Without
 * one it shows a connection-failed alert and starts nothing.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void splashOpensMainActivityAndFinishes() throws Exception {
		SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
		assertEquals(MainActivity.class.getName(), Screens.nextStarted().getComponent().getClassName());
		// The finish is checked by polling while the main looper runs, not right after setup.
		Screens.waitUntil(splash::isFinishing);
	}

	@Test
	public void withoutNetworkSaysConnectionFailedAndOpensNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the device look offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(SplashScreen.class).setup();
		Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(alert).getMessage().toString().contains("connect to the internet"));
		// Waits two and a half seconds of real time, then checks that no activity was started in
		// that time.
		Thread.sleep(2500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
