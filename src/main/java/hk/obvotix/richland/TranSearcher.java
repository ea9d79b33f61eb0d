/*
 * Search form for transactions: spinners for district and usage, a building name field, and
 * sliders for area, year and month whose listeners keep a label beside each slider in step with
 * its position. reset puts every control back to its first position; search packs the control
 * values into extras and starts TranList. The year and month go out as their label text, so
 * TranList reads what the listeners last wrote.
 */
package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

public class TranSearcher extends ABActivity {
	/**
	 * Read back by search, so they are kept as fields, not locals.
	 */
	TextView textViewYearValue;
	TextView textViewMonthValue;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onChangeLocale() {
    	// All layout and listeners are set up here; onCreate only calls super.
    	super.onChangeLocale();
    	
    	setContentView(R.layout.transearcher); 	
    	
    	
    	//Prevent the keyboard from popping up on startup
    	getWindow().setSoftInputMode(
    		    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    	TopBar.add(this, "TranpSearcher", Language.MyLocalizedString(this, R.string.Nav_Trans));
    	
        //Area Slider
    	SeekBar seekBarArea = (SeekBar) findViewById(R.id.seekBarArea);
    	final TextView textViewAreaValue = (TextView) findViewById(R.id.textViewAreaValue);
    	
    	// Positions 0 to 6 match the area cases in TranList.createQueryString, so the label names
    	// the band that will be searched; any other position clears the label.
    	seekBarArea.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    	     public void onStopTrackingTouch(SeekBar seekBar) {}
    	     public void onStartTrackingTouch(SeekBar seekBar) {}
    	     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	    	 
    	    	String Area_Value;
    	    	switch(progress) {
    	    		case 0:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string.Any_Area);
    	    			break;
    	    		case 1:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string.Below_500_SQ);
    	    			break;
    	    		case 2:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string._SS500_SQ__HY_600_SQ);
    	    			break; 
    	    		case 3:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string._SS600_SQ__HY_800_SQ);
    	    			break;
    	    		case 4:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string._SS800_SQ__HY_1000_SQ);
    	    			break;
    	    		case 5:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string._SS1000_SQ__HY_1500_SQ);
    	    			break;
    	    		case 6:
    	    			Area_Value = Language.MyLocalizedString(TranSearcher.this, R.string.Above_1500_SQ);
    	    			break;
    	    		default:
    	    			Area_Value = "";
    	    			break;    	    		
    	    	}	    	 
    	    	textViewAreaValue.setText(Area_Value);
    	     }
    	});
    	
    	//Year Slider
    	SeekBar seekBarYear = (SeekBar) findViewById(R.id.seekBarYear);
    	textViewYearValue = (TextView) findViewById(R.id.textViewYearValue);
    	
    	seekBarYear.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    	     public void onStopTrackingTouch(SeekBar seekBar) {}
    	     public void onStartTrackingTouch(SeekBar seekBar) {}
    	     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	    	 
    	    	 
    	    	 // Date.getYear counts from 1900, so adding 1900 gives the full year.
    	    	 int thisYear = new Date().getYear() + 1900;
    	    	 // Each slider step is one year earlier: position 3 gives the year three years
    	    	 // before the current one.
    	    	 int showYear = thisYear - progress;
    	    	 
    	    	 String Year_Value;
    	    	 // Position 0 shows the Current_Year string; search sends no year for it.
    	    	 if (progress == 0) {
    	    		 Year_Value = Language.MyLocalizedString(TranSearcher.this, R.string.Current_Year); 
    	    	 } else {
    	    		 Year_Value = String.valueOf(showYear);  
    	    	 }
    	    	 textViewYearValue.setText(Year_Value);
    	     }
    	});
    	
    	//Month Slider
    	SeekBar seekBarMonth = (SeekBar) findViewById(R.id.seekBarMonth);
    	textViewMonthValue = (TextView) findViewById(R.id.textViewMonthValue);
    	
    	seekBarMonth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    	     public void onStopTrackingTouch(SeekBar seekBar) {}
    	     public void onStartTrackingTouch(SeekBar seekBar) {}
    	     public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {	    	
    	    	String Month_Value;
    	     	// Positions 1 to 12 show month names in calendar order; 0 shows the Any_Month
    	     	// string, and search then sends no month.
    	     	switch(progress) {
    	     		case 0:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.Any_Month);
    	     			break;
    	     		case 1:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.January);
    	     			break;
    	     		case 2:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.February);
    	     			break; 
    	     		case 3:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.March);
    	     			break;
    	     		case 4:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.April);
    	     			break;
    	     		case 5:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.May);
    	     			break;
    	     		case 6:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.June);
    	     			break;
    	     		case 7:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.July);
    	     			break;
    	     		case 8:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.August);
    	     			break;
    	     		case 9:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.September);
    	     			break;
    	     		case 10:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.October);
    	     			break;
    	     		case 11:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.November);
    	     			break;
    	     		case 12:
    	     			Month_Value = Language.MyLocalizedString(TranSearcher.this, R.string.December);
    	     			break;
    	     		default:
    	     			Month_Value = "";
    	     			break;         	    		
    	     	}	    	 
    	    	textViewMonthValue.setText(Month_Value);
    	     }
    	});
    }
    
    /**
     * Puts every control back to position 0 or empty; setProgress also fires the slider listeners
     * when the value changes, so the labels follow.
     */
    public void reset(View button) {
    	Spinner spinnerDistrict = (Spinner)findViewById(R.id.spinnerDistrict);
    	Spinner spinnerUsage = (Spinner)findViewById(R.id.spinnerUsage);
    	EditText editTextBuilding = (EditText)findViewById(R.id.editTextBuilding);
    	SeekBar seekBarArea = (SeekBar)findViewById(R.id.seekBarArea);
    	SeekBar seekBarYear = (SeekBar)findViewById(R.id.seekBarYear);
    	SeekBar seekBarMonth = (SeekBar)findViewById(R.id.seekBarMonth);
    	
    	// Position 0 is a real district to TranList, which adds a district code for it.
    	spinnerDistrict.setSelection(0);
    	spinnerUsage.setSelection(0);
    	editTextBuilding.setText("");
    	seekBarArea.setProgress(0);
    	seekBarYear.setProgress(0);
    	seekBarMonth.setProgress(0);
    }
    
    public void search(View button) {
    	
    	Spinner spinnerDistrict = (Spinner)findViewById(R.id.spinnerDistrict);
    	Spinner spinnerUsage = (Spinner)findViewById(R.id.spinnerUsage);
    	EditText editTextBuilding = (EditText)findViewById(R.id.editTextBuilding);
    	SeekBar seekBarArea = (SeekBar)findViewById(R.id.seekBarArea);
    	SeekBar seekBarYear = (SeekBar)findViewById(R.id.seekBarYear);
    	SeekBar seekBarMonth = (SeekBar)findViewById(R.id.seekBarMonth);
    	
    	
    	Intent tranList = new Intent(this, TranList.class);
		Bundle data = new Bundle();
		// Spinner positions and the area slider position go out as ints, which TranList switches
		// on.
		data.putInt("district", spinnerDistrict.getSelectedItemPosition());
		data.putInt("usage", spinnerUsage.getSelectedItemPosition());
		data.putString("building", editTextBuilding.getText().toString());
		data.putInt("area", seekBarArea.getProgress());
		
		// Year and month keys are put only for a non-zero slider; a missing key reaches TranList
		// as an empty string, which adds no filter.
		if (seekBarYear.getProgress() > 0) {
			// The label text is sent, a full year number, not the slider position.
			data.putString("year", textViewYearValue.getText().toString());
		}
		
		if (seekBarMonth.getProgress() > 0) {
			// The month name label is sent; TranList keeps only the part before the localized
			// Month string.
			data.putString("month", textViewMonthValue.getText().toString());
		}

		tranList.putExtras(data);
		startActivity(tranList);
    }	
}
