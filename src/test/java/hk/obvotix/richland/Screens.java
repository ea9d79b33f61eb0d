package hk.obvotix.richland;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helpers: let the app's threads and the main looper run, and read what a screen shows. */
public class Screens {
	/** Runs the main looper until the condition holds (background threads finish meanwhile). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Thread.sleep(50);
		}
	}

	/** Pauses and resumes the screen, as coming back to it from Setting does, and lets it load. */
	public static <T extends Activity> T resume(ActivityController<T> screen) throws InterruptedException {
		screen.pause().resume();
		waitUntil(() -> screen.get().findViewById(R.id.layoutLoading).getVisibility() == View.GONE);
		settle(screen.get());
		return screen.get();
	}

	/** Runs the main looper until what the screen shows stays the same for a second. */
	public static String settle(Activity activity) throws InterruptedException {
		String last = "";
		long stable = System.currentTimeMillis(), end = stable + 20000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - stable < 1000) {
			shadowOf(Looper.getMainLooper()).idle();
			String now = text(activity);
			if (!now.equals(last)) { last = now; stable = System.currentTimeMillis(); }
			Thread.sleep(50);
		}
		return last;
	}

	/** The next activity the app started, waiting for it. */
	public static Intent nextStarted() throws InterruptedException {
		Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Builds the screen with the intent its caller sent, and lets its loads finish. */
	public static <T extends Activity> T open(Class<T> screen, Intent intent) throws InterruptedException {
		T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
		settle(activity);
		return activity;
	}

	/** The button showing this label, searched from v down. */
	public static Button button(View v, String label) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = button(((ViewGroup) v).getChildAt(i), label);
				if (b != null) return b;
			}
		return null;
	}

	/** Clicks the button with the label given. */
	public static void click(Activity a, int label) {
		assertTrue(button(a.getWindow().getDecorView(), Language.MyLocalizedString(a, label)).performClick());
	}

	/** The texts of the visible views, one a line, with a line for each image shown. */
	public static String text(Activity activity) {
		StringBuilder sb = new StringBuilder();
		dump(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.toString().trim().length() > 0) sb.append(t.toString().trim()).append('\n');
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null && v.getId() != View.NO_ID) {
			sb.append("[").append(v.getResources().getResourceEntryName(v.getId())).append("]\n");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
		}
	}
}
