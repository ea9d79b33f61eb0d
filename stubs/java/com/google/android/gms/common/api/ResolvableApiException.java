// Stand-in for Google Play services, which cannot run here.
// Nothing here raises it: the stand-in settings check always succeeds.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class ResolvableApiException extends ApiException {
	public ResolvableApiException(int statusCode) {
		super(statusCode);
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
