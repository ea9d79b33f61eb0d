/*
 * Search form for these listings: it builds its layout in onChangeLocale and passes the spinner
 * positions and the building text to TranpList. reset clears the form, and search starts the
 * result list.
 */
package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

public class TranpSearcher extends ABActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		
		setContentView(R.layout.tranpsearcher);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN); 
		
		TopBar.add(this, "TranpSearcher", Language.MyLocalizedString(this, R.string.Nav_NewTrans));
	}
	
	/**
	 * Puts the type spinner back to its first entry and empties the building text; the district
	 * spinner keeps its choice.
	 */
	public void reset(View view) {
		Spinner spinnerLstype = (Spinner) findViewById(R.id.spinnerLstype);
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
		
		spinnerLstype.setSelection(0);
		editTextBuilding.setText("");
	}
	
	/**
	 * Passes raw spinner positions, not labels, so TranpList's createQueryString maps them by
	 * index, and reordering a spinner's entries changes the query.
	 */
	public void search(View view) {
		Spinner spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
		Spinner spinnerLstype = (Spinner) findViewById(R.id.spinnerLstype);
		EditText editTextBuilding = (EditText) findViewById(R.id.editTextBuilding);
		
		Intent intent = new Intent(this, TranpList.class);
		Bundle bundle = new Bundle();
		bundle.putInt("district", spinnerDistrict.getSelectedItemPosition());
		bundle.putString("building", editTextBuilding.getText().toString());
		bundle.putInt("lstype", spinnerLstype.getSelectedItemPosition());
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
