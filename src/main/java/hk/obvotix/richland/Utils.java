/*
 * Static helpers shared across screens, each working only from its arguments with no state held
 * between calls. They cover display size and device info for query strings, copying a stream in
 * chunks, shrinking text until it fits a width, MD5 hex digests, and looking up a content URI's
 * file path. getThumbnail decodes an image twice, first only for its bounds and then at a
 * power-of-two sample size, and one version also rotates the result from its EXIF orientation. The
 * rest are small checks and conversions for emails, digits, numbers, permissions and finding the
 * Activity behind a View.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Pattern;

public class Utils {
	/**
	 * Reports size in raw display units with the smaller side as width; for example a landscape
	 * 1920x1080 screen gives dpwidth=1080&dpheight=1920.
	 */
	public static String getDeviceInfoUrl(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		float dpWidth = display.getWidth();
		float dpHeight = display.getHeight();
		
		final float scale = activity.getResources().getDisplayMetrics().density;
		
		if (dpWidth > dpHeight) {
			float temp = dpWidth;
			dpWidth = dpHeight;
			dpHeight = temp;
		}
		
		String appVer = "";
		try {
			String packageName = activity.getPackageName();
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(packageName, 0);
			appVer = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { }
		
		return "os=android&dpwidth=" + (int) dpWidth + "&dpheight=" + (int) dpHeight + "&scale=" + scale + "&appver=" + appVer;
	}
	
    public static float getDisplayWidth(Activity activity){
    	int apiLevel = Build.VERSION.SDK_INT;
    	
    	Display display = activity.getWindowManager().getDefaultDisplay();
    	
    	int width;
    	
		// API 13 and later read the size through getSize; older versions use the plain getWidth.
		if (apiLevel >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth();
		}
		
		return width;
	}
	
    /**
     * Copies in 1024-byte chunks until read returns -1; any exception ends the copy without
     * notice, and neither stream is closed here, so the caller owns both.
     */
    public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 1024;
		try {
			byte[] bytes = new byte[buffer_size];
			while(true) {
				int count = is.read(bytes, 0, buffer_size);
				if(count == -1)
					break;
				os.write(bytes, 0, count);
			}
		} catch (Exception e) {}
	}
	
    /**
     * Starts at maxSizeDipSize sp and steps down 1 sp at a time until the measured text fits; for
     * example 100 dip at density 2 allows 200 pixels.
     */
    public static void adjustTextSizeToFit(TextView textView, float maxWidthDipSize, int maxSizeDipSize, String string) {
    	float maxWidth = maxWidthDipSize * textView.getResources().getDisplayMetrics().density;
    	
    	int currentSize = maxSizeDipSize;
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSize);
    	
    	while (textView.getPaint().measureText(string) > maxWidth) {
    		currentSize --;
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, currentSize);
    	}
	}
    
    /**
     * Like adjustTextSizeToFit, but starts from the view's current size in pixels, truncated to a
     * whole number, and steps down 1 pixel at a time.
     */
    public static void adjustTextSizeToFitPx(TextView textView, float maxWidthDipSize, String string) {
    	float maxWidth = maxWidthDipSize * textView.getResources().getDisplayMetrics().density;
    	
    	int currentSize = (int) textView.getTextSize();
    	textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
    	
    	while (textView.getPaint().measureText(string) > maxWidth) {
    		currentSize --;
    		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
    	}
	}
    
    public static void adjustTextWidth(TextView textView, float maxWidthDipSize) {
    	float maxWidth = maxWidthDipSize * textView.getResources().getDisplayMetrics().density;
    	textView.setWidth((int) maxWidth);
    }
	
	/**
	 * Hashes the platform default encoding of s; %032x pads the lowercase hex to 32 digits, and
	 * the result is "" only if MD5 is unavailable.
	 */
	public static String md5(String s) {
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
	        byte[] bytes = s.getBytes();
	        digest.update(bytes, 0, bytes.length);
	        byte messageDigest[] = digest.digest();
	        
	        // Create Hex String
	        return String.format("%032x", new BigInteger(1, messageDigest)).replace(' ', '0');
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return "";
	}
	
	/**
	 * Reads the file path column from the first row of the query; the cursor is closed even when a
	 * step throws.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
	    try {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Decodes only the bounds first, so sizing needs no pixel memory, then reopens the stream to
	 * decode the scaled image; it returns null when the bounds cannot be read or an error occurs.
	 */
	public static Bitmap getThumbnail(Activity activity, Uri uri, int size) {
		final int SIZE_THRESHOLD = size;
		
		Bitmap scaled = null;
		try {
			// Step 1: find the out dimension
			InputStream input = activity.getContentResolver().openInputStream(uri);

			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			onlyBoundsOptions.inDither = true; //optional
			onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
				return null;

			// The longer side decides the scale.
			int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

			// Step 2: calculate the thumbnail size with the Threshold
			double ratio = (originalSize > SIZE_THRESHOLD) ? originalSize / SIZE_THRESHOLD : 1.0;

			// Step 3: calculate the power
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
			bitmapOptions.inDither = true; //optional
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			input = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();
			scaled = bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaled;
	}
	
	/**
	 * Same two-pass decode as the Uri version, then rotates by the EXIF orientation read from
	 * realPath; a failed EXIF read returns the unrotated bitmap.
	 */
	public static Bitmap getThumbnail(Activity activity, String uriString, String realPath, int size) {
		final int SIZE_THRESHOLD = size;
		
		Bitmap scaled = null;
		try {
			Uri uri = Uri.parse(uriString);
			// Step 1: find the out dimension
			InputStream input = activity.getContentResolver().openInputStream(uri);

			BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
			onlyBoundsOptions.inJustDecodeBounds = true;
			onlyBoundsOptions.inDither = true; //optional
			onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
			BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
			input.close();
			if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
				return null;

			int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

			// Step 2: calculate the thumbnail size with the Threshold
			double ratio = (originalSize > SIZE_THRESHOLD) ? originalSize / SIZE_THRESHOLD : 1.0;

			// Step 3: calculate the power
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
			bitmapOptions.inDither = true; //optional
			bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			input = activity.getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
			input.close();
			// Returned unrotated if the EXIF read below fails.
			scaled = bitmap;
			
			// Step 4: rotate the bitmap
			int pos = realPath.indexOf("://");
			if (pos >= 0) {
				realPath = realPath.substring(pos + 3);
			}
			
			ExifInterface exif = new ExifInterface(realPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

			float rotate = 0;
			// Only the three pure rotations are handled; any other orientation value, mirrored
			// ones included, leaves the image as decoded.
			switch (orientation) {
		    case ExifInterface.ORIENTATION_ROTATE_90:
		        rotate = 90;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_180:
		    	rotate = 180;
		        break;
		    case ExifInterface.ORIENTATION_ROTATE_270:
		    	rotate = 270;
		        break;
		    }
		    if (rotate != 0) {
		    	bitmap = RotateBitmap(bitmap, rotate);
		    }
			scaled = bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scaled;
	}
	
	/**
	 * Returns a new bitmap rotated by angle degrees with filtering on; the source is left as it
	 * was.
	 */
	public static Bitmap RotateBitmap(Bitmap source, float angle) {
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	/**
	 * Rounds the ratio down to a power of two, because inSampleSize works in powers of two: 5.0
	 * gives 4, 2.0 gives 2, and anything below 1 gives 1.
	 */
	private static int getPowerOfTwoForSampleRatio(double ratio){
		int k = Integer.highestOneBit((int)Math.floor(ratio));
		if(k==0) return 1;
		else return k;
	}
	
	/**
	 * The whole string must match: 1 to 256 allowed characters, "@", a label starting with a
	 * letter or digit, then one or more dot-separated labels.
	 */
	public static boolean checkEmail(String email) {
	    Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
	            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	            "\\@" +
	            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	            "(" +
	            "\\." +
	            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	            ")+"
	        );
	    return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	public static Activity getActivity(View view) {
        Context context = view.getContext();
        // Unwraps nested ContextWrappers until an Activity appears; it returns null if the chain
        // ends without one.
        while (context instanceof ContextWrapper) {
        	if (context instanceof Activity) {
        		return (Activity) context;
        	}
        	context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
	}
	
	public static boolean isDigit(String string) {
		// True only for one or more ASCII digits; an empty string gives false.
		return string.matches("[0-9]+");
	}
	
	/**
	 * Returns 0 for text that does not parse as a number, so 0 cannot be told apart from a failed
	 * parse.
	 */
	public static final double toDouble(String str) {
		double d = 0;
		try {
			d = Double.parseDouble(str);
		} catch (final NumberFormatException ex) {
			
		}
		return d;
	}
	
	public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	public static boolean checkPermission(Activity activity, String permission) {
		boolean granted = true;
		// Before API 23 permissions are granted at install time, so this returns true.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
		}
		return granted;
	}
}
