/*
 * Loads the picked or taken picture once as a bitmap scaled through Utils.getThumbnail with
 * PHOTO_SIZE, and shows it. On upload it compresses the bitmap to JPEG and posts it, with the
 * listing ref, as a multipart form to the listing's server on a worker thread. The extras are read
 * once in onCreate. onChangeLocale may run again after a language change and only rebuilds the
 * views, reusing the kept bitmap. A 200 reply closes the screen with RESULT_OK; anything else
 * shows the connection alert and keeps the screen open.
 */
package hk.obvotix.richland;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows a photo taken or picked for a listing and uploads it to the listing's server. Extras:
 * imagePath (content or file URI), imageFrom (1 camera, 2 gallery), ref, webser.
 */
public class PropDetailUploadPhoto extends ABActivity {
	static final int PHOTO_SIZE = 1024;
	String pImagePath, pRef, pWebser;
	int pImageFrom;
	Bitmap bitmap;
	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		pImagePath = extras.getString("imagePath");
		pImageFrom = extras.getInt("imageFrom");
		pRef = extras.getString("ref");
		pWebser = extras.getString("webser");
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.propdetailuploadphoto);
		TopBar.add(this, "PropDetailUploadPhoto", Language.MyLocalizedString(this, R.string.UploadPhoto_Title));

		// Skipped on a rebuild after a language change, so the picture is decoded only once.
		if (bitmap == null) {
			// A camera photo is a file URI, which is its own path; a gallery one is looked up.
			String realPath = pImagePath;
			if (pImageFrom == 2) {
				// If the lookup throws, realPath stays the URI string itself.
				try {
					realPath = Utils.getRealPathFromURI(this, Uri.parse(pImagePath));
				} catch (Exception e) {
				}
			}
			bitmap = Utils.getThumbnail(this, pImagePath, realPath, PHOTO_SIZE);
			// Without a readable path for the EXIF turn, the picture is shown as stored.
			if (bitmap == null) bitmap = Utils.getThumbnail(this, Uri.parse(pImagePath), PHOTO_SIZE);
		}
		((ImageView) findViewById(R.id.imagePhoto)).setImageBitmap(bitmap);
	}

	public void cancel(View button) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void upload(View button) {
		// Nothing is sent if neither way of loading gave a picture.
		if (bitmap == null) return;
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		// Compressed on the UI thread before the worker starts, so the worker only touches this
		// byte array and the extras.
		final byte[] data = jpeg.toByteArray();

		progressDialog = ProgressDialog.show(this, "", Language.MyLocalizedString(this, R.string.Please_wait_DT_DT_DT));
		new Thread() {
			@Override
			public void run() {
				boolean sent = false;
				try {
					// The time-based boundary opens each part and, with a trailing --, closes the
					// form.
					String boundary = "----richland" + System.currentTimeMillis();
					HttpURLConnection conn = (HttpURLConnection) new URL(pWebser + "upload_photo.php").openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream os = conn.getOutputStream();
					os.write(("--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"ref\"\r\n\r\n"
							+ pRef + "\r\n"
							+ "--" + boundary + "\r\n"
							+ "Content-Disposition: form-data; name=\"photo\"; filename=\"photo.jpg\"\r\n"
							+ "Content-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
					os.write(data);
					// The CRLF before the closing boundary ends the photo part, so it is not read
					// as the last bytes of the JPEG.
					os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
					os.close();
					// Any status other than 200, or any exception while sending, leaves sent
					// false.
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
							Toast.makeText(PropDetailUploadPhoto.this, Language.MyLocalizedString(PropDetailUploadPhoto.this, R.string.UploadPhoto_Done), Toast.LENGTH_LONG).show();
							setResult(RESULT_OK);
							finish();
						} else {
							Dialog.connectionFailed(PropDetailUploadPhoto.this);
						}
					}
				});
			}
		}.start();
	}
}
