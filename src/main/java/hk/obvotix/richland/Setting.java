/*
 * Lets the user pick English, Simplified Chinese or Traditional Chinese. It checks the radio
 * button that matches the current locale and applies a new choice through Language.setLocale.
 */
package hk.obvotix.richland;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

public class Setting extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.setting);
		TopBar.add(this, "Setting",Language.MyLocalizedString(this, R.string.Setting));

		RadioButton radioLang_zh_TW = (RadioButton) findViewById(R.id.radioZh_TW);
		RadioButton radioLang_zh_CN = (RadioButton) findViewById(R.id.radioZh_CN);
		RadioButton radioLang_en = (RadioButton) findViewById(R.id.radioEn);
		Locale currentLocale = Language.getLocale(this);
		// Locale.equals compares both language and country, so only an exact match checks English
		// or Simplified Chinese; any other locale checks Traditional Chinese.
		if (currentLocale.equals(Locale.ENGLISH)) {
			radioLang_en.setChecked(true);
		} else if (currentLocale.equals(Locale.CHINA)) {
			radioLang_zh_CN.setChecked(true);
		} else {
			radioLang_zh_TW.setChecked(true);
		}

		radioLang_en.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLang(Locale.ENGLISH);
			}
		});
		radioLang_zh_TW.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLang(Locale.TAIWAN);
			}
		});
		radioLang_zh_CN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeLang(Locale.CHINA);
			}
		});
	}

	/**
	 * Only the toolbar title and the language label are refreshed here, read back through Language
	 * after the new locale is stored.
	 */
	public void changeLang(Locale locale) {
		Language.setLocale(this, locale);
		((TextView) findViewById(R.id.toolbar_title)).setText(Language.MyLocalizedString(this, R.string.Setting));
		((TextView) findViewById(R.id.textLanguage)).setText(Language.MyLocalizedString(this, R.string.Language));
	}
}
