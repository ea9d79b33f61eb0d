/*
 * Shows the splash layout, then waits two seconds on a background thread before opening
 * MainActivity and finishing itself. The thread starts only when checkInternetConnection reports
 * an available, connected network. Otherwise Dialog.connectionFailed is shown and the splash does
 * not advance by itself.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;

public class SplashScreen extends Activity {
	Thread mSplashThread;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		final SplashScreen sPlashScreen = this; 

		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Wait given period of time
						wait(2000);
					}
				} catch (InterruptedException ex) {
				}

				// Reached both after the timeout and after an interrupt, so an interrupt only cuts
				// the wait short.
				Intent intent = new Intent();
				intent.setClass(sPlashScreen, MainActivity.class);
				startActivity(intent);
				finish();
			}
		};

		if (!checkInternetConnection()){
			Dialog.connectionFailed(sPlashScreen);
		}
		else{
			mSplashThread.start();  
		}
	}
	
	public boolean checkInternetConnection() {
		// get Connectivity Manager object to check connection
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Check for network connections
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}
}
