package hk.obvotix.richland;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.DecimalFormat;

/**
 * Regroups the number typed in a field with thousands separators, e.g. 1234567.5 shows as
 * 1,234,567.5 (the decimals are kept as typed). The cursor keeps its place from the end of the
 * text. Add it before the field's own watchers: they then read the regrouped text.
 */
public class NumberTextWatcher implements TextWatcher {

	private final EditText editText;
	private boolean changing;

	public NumberTextWatcher(EditText editText) {
		this.editText = editText;
	}

	String format(String number) {
		int dot = number.indexOf('.');
		String whole = dot < 0 ? number : number.substring(0, dot);
		String decimals = dot < 0 ? "" : number.substring(dot);
		if (whole.length() == 0) return number;
		return new DecimalFormat("#,###").format(Long.parseLong(whole)) + decimals;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (changing) return;
		String number = s.toString().replace(",", "");
		if (number.length() == 0) return;

		String text;
		try {
			text = format(number);
		} catch (NumberFormatException e) {
			return;
		}
		if (text.equals(s.toString())) return;

		int fromEnd = s.length() - editText.getSelectionEnd();
		changing = true;
		s.replace(0, s.length(), text);
		changing = false;
		editText.setSelection(Math.max(0, Math.min(s.length(), s.length() - fromEnd)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
