package hk.obvotix.richland;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.FeedServer;

/** The README's start command: opens the launcher as a user would and prints what shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		FeedServer.start();
		Robolectric.buildActivity(SplashScreen.class).setup();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, Screens.nextStarted()).setup().get();
		System.out.println("=== " + main.getClass().getSimpleName() + " ===\n" + Screens.settle(main));
	}
}
