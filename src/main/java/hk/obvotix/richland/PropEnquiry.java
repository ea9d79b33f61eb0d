/*
 * Builds the enquiry form in onChangeLocale. On send it checks that a name is given and that the
 * email passes Utils.checkEmail. It then posts the four fields, the listing ref and the app's
 * language as a URL-encoded form to the listing's server on a worker thread. The field references
 * are fetched again on every rebuild, so send reads the views of the current layout. On a 200
 * reply a non-cancelable message closes the screen with RESULT_OK once its button is pressed;
 * otherwise the connection alert is shown.
 */
package hk.obvotix.richland;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Enquiry form for one listing. Extras: ref, webser (the listing's server, where the enquiry is
 * posted).
 */
public class PropEnquiry extends ABActivity {
	String pRef, pWebser;
	EditText editTextName, editTextEmail, editTextPhone, editTextMessage;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		pRef = extras.getString("ref");
		pWebser = extras.getString("webser");
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.propenquiry);
		TopBar.add(this, "PropEnquiry", Language.MyLocalizedString(this, R.string.Enquiry_Title));

		((TextView) findViewById(R.id.textRef)).setText(Language.MyLocalizedString(this, R.string.Ref_DT__CO) + " " + pRef);
		editTextName = (EditText) findViewById(R.id.editTextName);
		editTextEmail = (EditText) findViewById(R.id.editTextEmail);
		editTextPhone = (EditText) findViewById(R.id.editTextPhone);
		editTextMessage = (EditText) findViewById(R.id.editTextMessage);
	}

	public void send(View button) {
		final String name = editTextName.getText().toString().trim();
		final String email = editTextEmail.getText().toString().trim();
		final String phone = editTextPhone.getText().toString().trim();
		final String message = editTextMessage.getText().toString().trim();

		// Phone and message may be empty; only the name and email can stop the send.
		if (name.length() == 0) {
			showMessage(R.string.Enquiry_Enter_Name, null);
			return;
		}
		if (!Utils.checkEmail(email)) {
			showMessage(R.string.Enquiry_Enter_Email, null);
			return;
		}

		progressDialog = ProgressDialog.show(this, "", Language.MyLocalizedString(this, R.string.Please_wait_DT_DT_DT));
		// Read on the UI thread before the worker starts, so the language sent is the one in
		// effect when send was tapped.
		final String lang = Language.getLang(this);
		new Thread() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					// Each value is URL-encoded as UTF-8 so that &, = and Chinese text arrive
					// intact. For example, a name A&B is sent as name=A%26B.
					String body = "ref=" + URLEncoder.encode(pRef, "UTF-8")
							+ "&name=" + URLEncoder.encode(name, "UTF-8")
							+ "&email=" + URLEncoder.encode(email, "UTF-8")
							+ "&phone=" + URLEncoder.encode(phone, "UTF-8")
							+ "&message=" + URLEncoder.encode(message, "UTF-8")
							+ "&lang=" + URLEncoder.encode(lang, "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(pWebser + "enquiry.php").openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(body.getBytes("UTF-8"));
					os.close();
					// Only a 200 status counts as sent. A failed connection or any other status
					// leads to the connection alert.
					sent = (conn.getResponseCode() == HttpURLConnection.HTTP_OK);
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				final boolean ok = sent;
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						if (ok) {
							showMessage(R.string.Enquiry_Sent, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									setResult(RESULT_OK);
									finish();
								}
							});
						} else {
							Dialog.connectionFailed(PropEnquiry.this);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * Input prompts pass no listener and can be dismissed freely. The sent message passes one and
	 * cannot be cancelled, so the screen closes only through its button.
	 */
	void showMessage(int resId, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this)
				.setMessage(Language.MyLocalizedString(this, resId))
				.setCancelable(listener == null)
				.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), listener)
				.show();
	}
}
