package hk.obvotix.richland;

import android.app.Activity;
import android.app.AlertDialog;

public class Dialog {

	/**
	 * Tells the user the connection failed. Callers may be on a background thread, so the alert
	 * is shown from the UI thread.
	 */
	public static void connectionFailed(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
					.setMessage(Language.MyLocalizedString(activity, R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT))
					.setPositiveButton(Language.MyLocalizedString(activity, R.string.OK), null)
					.show();
			}
		});
	}
}
