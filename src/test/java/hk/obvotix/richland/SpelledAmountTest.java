/*
 * Checks that NumberToEngWord and NumberToChiWord spell whole numbers in words, and that the two
 * digit-grouping TextWatchers insert commas while keeping the cursor at the end.
 */
package hk.obvotix.richland;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpelledAmountTest {
	@Test
	public void english() {
		// Zero groups are left out: 1,005,000 is spelled with only its millions and thousands, and
		// no "and" joins them.
		assertEquals("one million five thousand", NumberToEngWord.convert(1005000));
		assertEquals("one million five hundred", NumberToEngWord.convert(1000500));
		assertEquals("one hundred million five", NumberToEngWord.convert(100000005));
		assertEquals("five million", NumberToEngWord.convert(5000000));
		assertEquals("one thousand two hundred thirty-four", NumberToEngWord.convert(1234));
	}

	@Test
	public void chinese() {
		// The boolean picks simplified characters when true, so 萬 becomes 万 and 億 becomes 亿.
		assertEquals("一百萬五千", NumberToChiWord.convert(1005000, false));
		assertEquals("一百万五千", NumberToChiWord.convert(1005000, true));
		// 零 marks a skipped place inside a group: 1,000,500 has an empty thousands place before
		// 五百. 1,005,000 needs none, because 五千 follows 萬 directly.
		assertEquals("一百萬零五百", NumberToChiWord.convert(1000500, false));
		assertEquals("一億零五", NumberToChiWord.convert(100000005, false));
		assertEquals("一亿零五", NumberToChiWord.convert(100000005, true));
		assertEquals("三百萬", NumberToChiWord.convert(3000000, false));
		// 150,000 starts with 十 rather than 一十.
		assertEquals("十五萬", NumberToChiWord.convert(150000, false));
		assertEquals("一千二百三十四", NumberToChiWord.convert(1234, true));
	}

	@Test
	public void watchersRegroupAndKeepTheCursorAtTheEnd() {
		EditText edit = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		edit.addTextChangedListener(new NumberTextWatcher(edit));
		edit.setText("3000000");
		assertEquals("3,000,000", edit.getText().toString());
		// The cursor is put at the end before the insert, so the check after it shows the watcher
		// kept the cursor past the regrouped text.
		edit.setSelection(edit.length());
		edit.getText().insert(edit.getSelectionEnd(), "1");
		assertEquals("30,000,001", edit.getText().toString());
		assertEquals(edit.length(), edit.getSelectionEnd());

		EditText edit2 = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
		// This watcher takes its grouping pattern as an argument.
		edit2.addTextChangedListener(new NumberTextWatcher2(edit2, "#,###"));
		edit2.setText("1234567");
		assertEquals("1,234,567", edit2.getText().toString());
		edit2.setSelection(edit2.length());
		edit2.getText().insert(edit2.getSelectionEnd(), "8");
		assertEquals("12,345,678", edit2.getText().toString());
		assertEquals(edit2.length(), edit2.getSelectionEnd());
	}
}
