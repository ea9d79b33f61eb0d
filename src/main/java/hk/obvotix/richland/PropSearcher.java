/*
 * Collects property search criteria from spinners, text fields and a checkbox, then starts
 * PropList with them packed into a Bundle. The layout is built in onChangeLocale rather than in
 * onCreate, so each locale change inflates it anew. Incoming district, lstype and usage extras
 * preselect their spinners, and the isGfChecked field carries the checkbox state across each
 * re-inflation. reset and search look up the same view ids, so both must be kept in step with the
 * propsearcher layout.
 */
package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

public class PropSearcher extends ABActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onChangeLocale() {
		super.onChangeLocale();

		setContentView(R.layout.propsearcher);
		// The bar is inserted into the layout just set, so this call must follow setContentView.
		TopBar.add(this, "ArtList",Language.MyLocalizedString(this, R.string.Nav_PSearch));

		// Keep the soft keyboard hidden
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);	
		
		Bundle extras = getIntent().getExtras();
		// A missing extra reads as -1, which skips the spinner and leaves it at its default; for
		// example, district 3 selects the fourth entry while an absent lstype keeps position 0.
		if (extras != null) {
			int districtIndex = extras.getInt("district", -1);
			searchInfoDistrict = districtIndex;
			if (districtIndex > -1){
				Spinner staticSpinner = (Spinner)findViewById(R.id.spinnerDistrict);
				staticSpinner.setSelection(districtIndex);
			}
			int lstypeIndex = extras.getInt("lstype", -1);
			searchInfoLstype = lstypeIndex;
			if (lstypeIndex > -1){
				Spinner staticSpinner = (Spinner)findViewById(R.id.spinnerLstype);
				staticSpinner.setSelection(lstypeIndex);
			}
			int usageIndex = extras.getInt("usage", -1);
			searchInfoUsage = usageIndex;
			if (usageIndex > -1){
				Spinner staticSpinner = (Spinner)findViewById(R.id.spinnerUsage);
				staticSpinner.setSelection(usageIndex);
			}
		}

		gf_box = (CheckBox) findViewById(R.id.gf_box);
		// the layout was inflated anew: show the flag the search will send
		gf_box.setChecked(isGfChecked == 1);
		// Mirrors the box into the 0/1 int that search sends; the field outlives the view, so the
		// value survives the next inflation.
		gf_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(isChecked){
					isGfChecked=1;
				}else{
					isGfChecked=0;
				}
			}
		});
	}

	CheckBox gf_box;
	int isGfChecked=0;

	/**
	 * Returns every spinner to position 0 and empties every text field; the button argument is not
	 * read.
	 */
	public void reset(View button) {
		Spinner spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
		Spinner spinnerLstype = (Spinner) findViewById(R.id.spinnerLstype);
		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText searchBuilding = (EditText) findViewById(R.id.editTextBuilding);
		Spinner spinnerRoom = (Spinner) findViewById(R.id.spinnerRoom);
		EditText searchGross1 = (EditText) findViewById(R.id.editTextGross1);
		EditText searchGross2 = (EditText) findViewById(R.id.editTextGross2);
		EditText searchGbn1 = (EditText) findViewById(R.id.editTextGdn1);
		EditText searchGbn2 = (EditText) findViewById(R.id.editTextGdn2);
		EditText searchPrice1 = (EditText) findViewById(R.id.editTextPrice1);
		EditText searchPrice2 = (EditText) findViewById(R.id.editTextPrice2);
		EditText searchRent1 = (EditText) findViewById(R.id.editTextRent1);
		EditText searchRent2 = (EditText) findViewById(R.id.editTextRent2);

		spinnerDistrict.setSelection(0);
		spinnerLstype.setSelection(0);
		spinnerUsage.setSelection(0);
		searchBuilding.setText("");
		spinnerRoom.setSelection(0);
		searchGross1.setText("");
		searchGross2.setText("");
		searchGbn1.setText("");
		searchGbn2.setText("");
		searchPrice1.setText("");
		searchPrice2.setText("");
		searchRent1.setText("");
		searchRent2.setText("");
		// Unchecking goes through the listener, so isGfChecked also drops to 0 when the box was
		// checked.
		gf_box.setChecked(false);
	}

	/**
	 * Spinner indexes taken from the launching intent, -1 when that extra was absent.
	 */
	int searchInfoUsage , searchInfoDistrict, searchInfoLstype;

	/**
	 * Spinner choices travel as positions, not item text, so PropList must read them against the
	 * same array order. Text fields are sent as typed, with no trimming or number parsing, and an
	 * empty field sends an empty string.
	 */
	public void search(View button) {
		Spinner spinnerDistrict = (Spinner) findViewById(R.id.spinnerDistrict);
		Spinner spinnerLstype = (Spinner) findViewById(R.id.spinnerLstype);
		Spinner spinnerUsage = (Spinner) findViewById(R.id.spinnerUsage);
		EditText searchBuilding = (EditText) findViewById(R.id.editTextBuilding);
		Spinner spinnerRoom = (Spinner) findViewById(R.id.spinnerRoom);
		EditText searchGross1 = (EditText) findViewById(R.id.editTextGross1);
		EditText searchGross2 = (EditText) findViewById(R.id.editTextGross2);
		EditText searchGbn1 = (EditText) findViewById(R.id.editTextGdn1);
		EditText searchGbn2 = (EditText) findViewById(R.id.editTextGdn2);
		EditText searchPrice1 = (EditText) findViewById(R.id.editTextPrice1);
		EditText searchPrice2 = (EditText) findViewById(R.id.editTextPrice2);
		EditText searchRent1 = (EditText) findViewById(R.id.editTextRent1);
		EditText searchRent2 = (EditText) findViewById(R.id.editTextRent2);

		Intent intent = new Intent(this, PropList.class);		
		Bundle bundle=new Bundle();
		bundle.putInt("district", spinnerDistrict.getSelectedItemPosition());
		bundle.putInt("lstype", spinnerLstype.getSelectedItemPosition());
		bundle.putInt("usage", spinnerUsage.getSelectedItemPosition());
		bundle.putString("building", searchBuilding.getText().toString());
		bundle.putInt("room", spinnerRoom.getSelectedItemPosition());
		bundle.putString("gross1", searchGross1.getText().toString());
		bundle.putString("gross2", searchGross2.getText().toString());
		bundle.putString("gdn1", searchGbn1.getText().toString());
		bundle.putString("gdn2", searchGbn2.getText().toString());
		bundle.putString("price1", searchPrice1.getText().toString());
		bundle.putString("price2", searchPrice2.getText().toString());
		bundle.putString("rent1", searchRent1.getText().toString());
		bundle.putString("rent2", searchRent2.getText().toString());
		// Sent as an int: 1 when the box is checked, 0 otherwise.
		bundle.putInt("isGfChecked", isGfChecked);
		intent.putExtras(bundle);
		startActivity(intent);
	}
}
