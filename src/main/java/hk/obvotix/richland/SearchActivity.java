/*
 * Shows a keyword box and up to ten stored search keywords, then turns a chosen keyword into a
 * result. requestcode, read once in onCreate, picks the route in searchData: "888" hands the
 * keyword back to the caller through setResult, and anything else opens PropList with it as the
 * building filter. The views, keyboard handle and history list are set up in onChangeLocale, so
 * every handler here relies on that having run first.
 */
package hk.obvotix.richland;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchActivity extends ABActivity {
	InputMethodManager imm;
	EditText keywordTextView;
	/**
	 * Defaults to empty, so the equals check in searchData needs no null guard when no extra is
	 * given.
	 */
	String requestcode = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			requestcode = extras.getString("requestcode", "");
		}
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.activity_search_results);
		TopBar.add(this, "SearchActivity", "Search");
		
		keywordTextView = (EditText) findViewById(R.id.SearchKeyword);
		SearchSubmit = (TextView) findViewById(R.id.SearchSubmit);
		keyword_icon_delete = (ImageView) findViewById(R.id.keyword_delete);

		// Focus goes to the keyword box before the keyboard is forced open, so typing lands there
		// at once.
		keywordTextView.requestFocus();

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
				InputMethodManager.HIDE_IMPLICIT_ONLY);

		keywordTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon shows only while the box holds text, so keywordDelete is
				// reachable only when there is something to delete.
				if (s.length() > 0)
					keyword_icon_delete.setVisibility(View.VISIBLE);
				else
					keyword_icon_delete.setVisibility(View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Reads prophis_record0 through prophis_record9, as PropDetail saves them. Empty entries are skipped, so
		// lastCount counts only stored keywords.
		for (int i = 0; i < recordCount; i++) {			
			hisData = app_preferences.getString(propSearchHisPrefix + i, "");
			
			if (hisData.length() > 0) {
				mName.add(hisData);
				lastCount++;
			}
		}

		// The adapter wraps mName itself, so list positions match mName indexes in the click
		// handler.
		myAdapter = new ArrayAdapter<String>(this, R.layout.keywordsearchitem, mName);
		listView = (ListView) findViewById(R.id.listview);
		listView.setAdapter(myAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override 
			public void onItemClick(AdapterView<?> a, View v, int i, long l){
				searchData(mName.get(i));
			}
		});
		
		// With no stored keyword, the empty-state layout replaces the list.
		if (lastCount <= 0){					
			findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}

	ImageView keyword_icon_delete;
	SharedPreferences app_preferences;
	SharedPreferences.Editor editor;
	TextView SearchSubmit;
	ArrayAdapter<String> myAdapter;

	ArrayList<String> mName = new ArrayList<String>();
	ListView listView;

	/**
	 * Reports RESULT_CANCELED so a caller waiting for a keyword gets none, and hides the keyboard
	 * before the activity closes.
	 */
	@Override
	public void onBackPressed() {
		this.setResult(RESULT_CANCELED);
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		super.onBackPressed();
	}

	public void onSubmitSearch(View button) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		searchData(keywordTextView.getText().toString());
	}

	public void onBackSearch(View button) {
		onBackPressed();
	}

	public void returnData(String keyword) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);
		Intent intent = new Intent();
		intent.putExtra("keyword", keyword);
		setResult(RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Both routes call finish, so this screen does not stay in the back stack after a search.
	 */
	public void searchData(String keyword) {
		imm.hideSoftInputFromWindow(keywordTextView.getWindowToken(), 0);

		if(requestcode.equals("888")){
			Intent intent = new Intent();
			intent.putExtra("keyword", keyword);
			setResult(RESULT_OK, intent);
			this.finish();
		}else{
			Intent intent = new Intent(this, PropList.class);		
			Bundle bundle=new Bundle();
			bundle.putString("building", keyword);
			intent.putExtras(bundle);
			startActivity(intent);
			this.finish();
		}
	}

	String hisData = "";
	final String propSearchHisPrefix = "prophis_record";
	final int recordCount = 10;

	/**
	 * Removes each stored keyword key that exists, committing one key at a time, then switches to
	 * the empty-state layout.
	 */
	public void clearHistory(View button) {
		for (int i = 0; i < recordCount; i++) {
			if (app_preferences.contains(propSearchHisPrefix + i)) {
				editor = app_preferences.edit();
				editor.remove(propSearchHisPrefix + i);
				editor.commit();
			}
		}

		listView.setVisibility(View.GONE);	
		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
	}
	
	public void keywordDelete(View button) {
		keywordTextView.setText("");
		keyword_icon_delete.setVisibility(View.GONE);				
	}
	
	/**
	 * Number of non-empty keywords loaded; zero or less shows the empty-state layout.
	 */
	int lastCount = 0;
}
