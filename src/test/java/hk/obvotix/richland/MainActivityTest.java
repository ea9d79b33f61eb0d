/*
 * Checks that each menu button on the home screen starts its own activity. The labels and screens
 * arrays are paired by index, so a new menu item needs an entry at the same position in both.
 */
package hk.obvotix.richland;

import static hk.obvotix.richland.Screens.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void menuOpensEachScreen() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu buttons have no ids; they are found by their labels.
		int[] labels = { R.string.Nav_PSearch, R.string.Main_Keyword_Search, R.string.Nav_AgentList, R.string.Nav_Trans,
				R.string.Nav_NewTrans, R.string.Mortgage_Cal, R.string.Setting };
		Class<?>[] screens = { PropSearcher.class, SearchActivity.class, AgentList.class, TranSearcher.class,
				TranpSearcher.class, MortCalEx.class, Setting.class };
		for (int i = 0; i < labels.length; i++) {
			// Buttons are matched by their text in the chosen language, so the label is read
			// through Language rather than plain getString.
			Button button = button(activity.findViewById(R.id.layoutMain), Language.MyLocalizedString(activity, labels[i]));
			assertNotNull(activity.getString(labels[i]), button);
			// performClick returns true only when the button has a click listener.
			assertTrue(button.performClick());
			// getNextStartedActivity takes the intent off the queue, so each pass sees the intent
			// of its own click.
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
