package hk.obvotix.richland;

import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * A NumberTextWatcher that writes the whole number with the DecimalFormat pattern given, e.g.
 * "#,###".
 */
public class NumberTextWatcher2 extends NumberTextWatcher {

	private final DecimalFormat decimalFormat;

	public NumberTextWatcher2(EditText editText, String pattern) {
		super(editText);
		decimalFormat = new DecimalFormat(pattern);
	}

	@Override
	String format(String number) {
		return decimalFormat.format(Double.parseDouble(number));
	}
}
