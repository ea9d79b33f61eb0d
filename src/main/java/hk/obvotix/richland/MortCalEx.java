/*
 * Hong Kong dollar mortgage calculator screen with three tabs, each solving for a different
 * unknown: the monthly payment from price, loan share, term and rate; the price that a given
 * monthly payment can carry; or the term in years from price and payment. All inputs and results
 * live in String fields shared by the three tab layouts. Text watchers copy each edit into those
 * fields and call the matching cal* method, which writes results back and refreshes the labels,
 * while allowEditTextChange stops text set by code from starting a chain of recalculations.
 * Payments come from an annuity factor plus an insurance premium taken from two rate tables, and
 * an optional second mortgage from another screen adds to the payment. A background task fetches
 * an HKD-to-CNY rate so the payment can also be shown in yuan, and cal validates the inputs and
 * hands everything to a detail screen.
 */
package hk.obvotix.richland;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MortCalEx extends ABActivity implements RadioGroup.OnCheckedChangeListener
{
	/**
	 * Request codes for startActivityForResult, so onActivityResult can tell a return from the
	 * options screen (100) from a return from the second-mortgage screen (101).
	 */
	static final private int MORTCALEXMORE_ACTIVITY_REQUEST_CODE = 100;
	static final private int MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE = 101;

	/**
	 * Root view, rebuilt on every onChangeLocale; the focus listeners also use it to show, hide or
	 * disable the word-amount display for the focused field.
	 */
	private MortCalExLayout mortCalExLayout;
	
	/**
	 * Active tab: 1 is monthly payment, 2 is price, 3 is years. onCreate sets it to 1 and
	 * onCheckedChanged changes it. onChangeLocale never resets it, so a rebuilt layout reopens the
	 * same tab.
	 */
	private int selectType;
	SegmentedRadioGroupColor actionBarOption;
	
	// CNY
	private boolean showCNY;
	/**
	 * exrateCNY stays null until a fetch succeeds; it is shown as text and multiplied into the
	 * payment. While updateTimeCNY has no characters, toggleCNY keeps the yuan line hidden.
	 */
	private String exrateCNY;
	private String updateTimeCNY;
	
	// Input Data
	private String price;
	/**
	 * Inputs are kept as text: price and loanAmount as whole dollars, loan as a percentage of
	 * price, years as a whole number that calYears can set to "-1", and interestRate as an annual
	 * percentage.
	 */
	private String loan;
	private String loanAmount;
	private String years;
	private String interestRate;
	/**
	 * Only stored and forwarded to the detail screen; no calculation in this class reads it.
	 */
	private boolean isFirstTimeHomeBuyer;
	/**
	 * When true, the insurance is still worked out but left out of monthlyPayment and out of the
	 * breakdown text.
	 */
	private boolean isCancelInsurance;
	
	// Second Mortgage
	private boolean hasSecondMort;
	/**
	 * The second mortgage is filled in from the second-mortgage screen result; resetSecondMort
	 * restores the defaults ("20", "10", "5.0", "0", "0") and clears hasSecondMort.
	 */
	private String secondMortLoan;
	private String secondMortLoanAmount;
	private String secondMortYears;
	private String secondMortInterestRate;
	private String secondMortMonthlyPayment;

	// Caculated Data
	private String downPayment;
	/**
	 * monthlyPayment is an output on the payment tab and an input on the price and years tabs.
	 * loanMonthlyPayment and monthlyInsurance are its two parts, used for the breakdown text.
	 */
	private String monthlyPayment;
	private String loanMonthlyPayment;
	private String monthlyInsurance;

	// For Page Link
	private String pPrice;

	// Allow EditText Change Flag
	private boolean allowEditTextChange;
	
	/**
	 * roundToFormat gives whole numbers with no grouping, using DecimalFormat's default half-even
	 * rounding (62.5 gives "62", 63.5 gives "64"). The other two patterns are only used for
	 * display.
	 */
	DecimalFormat roundToFormat = new DecimalFormat("###0");
	DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");
	DecimalFormat amountXToFormat = new DecimalFormat("#,##0");

    @Override
    public void onCreate(Bundle paramBundle)
    {
    	// Only defaults that must outlive a layout rebuild are set here; the inputs are set by
    	// resetData inside onChangeLocale.
    	super.onCreate(paramBundle);
    	
    	// Set the default value
		updateTimeCNY = "";
    	selectType = 1;
    	allowEditTextChange = true;
    	showCNY = false;
    }
	
	@Override
	public void onChangeLocale()
	{
		super.onChangeLocale();

		// Keeps the soft keyboard closed when the rebuilt screen first shows.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		// A new layout is built each time, so all listeners below are attached again and resetData
		// puts back the default inputs. selectType, showCNY and the fetched rate carry over.
		mortCalExLayout = new MortCalExLayout(this, null); 				
		setContentView(mortCalExLayout);

		TopBar.add(this, "MortCalEx", Language.MyLocalizedString(this, R.string.Richland_Mortgage_Calculator));
		
		actionBarOption = ((SegmentedRadioGroupColor) findViewById(R.id.actionBarOption));
		
		// The saved tab is checked before the listener is attached, so this check does not trigger
		// an early reloadActivity.
		if (selectType == 1) {
			actionBarOption.check(R.id.btnMP);
		} else if (selectType == 2) {
			actionBarOption.check(R.id.btnPrice);
		} else if (selectType == 3) {
			actionBarOption.check(R.id.btnYears);
		}
		actionBarOption.setOnCheckedChangeListener(this);

		// Has to run after setContentView, because resetData ends in calMonthlyPayment, which
		// writes into the views under layoutMP. It runs before the watchers exist, so it cannot
		// start them.
		resetData();
		
		setupMP();
		setupPrice();
		setupYears();
		
		// Get Param
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) { 
			pPrice = bundle.getString("price");
		}

		if (pPrice != null) {
			double dPrice = 0d;
			
			try {
				// The extra is scaled by 10000 and truncated, so "500" gives price "5000000".
				// Unparsable or non-positive text leaves the default price that resetData just
				// set.
				dPrice = Float.parseFloat(pPrice);
			} catch (NumberFormatException fe) {
			}
			
			if (dPrice > 0) {
				price = "" + (int) (dPrice * 10000);
			}

			// Loan amount is worked out first, because calMonthlyPayment reads loanAmount.
			calLoanAmount_MP();
			calMonthlyPayment();
		}
		
		// Copies the fields into the visible tab's views and hides the other two layouts.
		reloadActivity();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Runs on every return to the foreground, so the rate and its time are fetched again each
		// time.
		updateExRateHKDCNY();
	}

    @Override
    public boolean onKeyDown(int code, KeyEvent msg)
    {
        // The hardware menu key opens the options screen and the event is consumed; other keys go
        // to the default handling.
        if (code == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return(true);
        }
        return(super.onKeyDown(code, msg));
    }
    
    public void moreOnClick(View v)
    {
    	showMenu();
    }
    
    private void showMenu()
    {
		// The options screen gets the current yuan switch, rate and update time; only "showcny" is
		// read back from its result.
		Intent myIntent = new Intent(MortCalEx.this, MortCalExMore.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("showcny", showCNY);
		bundle.putString("exrateCNY", exrateCNY);
		bundle.putString("updateTimeCNY", updateTimeCNY);
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, MORTCALEXMORE_ACTIVITY_REQUEST_CODE);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MORTCALEXMORE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Whenever the options screen returns OK, toggleCNY runs again, even when the
				// result carries no extras.
				Bundle extras = data.getExtras();
				
				if (extras != null) {
					showCNY = extras.getBoolean("showcny");
				}
				
				toggleCNY();
			}
		} else if (requestCode == MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// The values come back as strings under keys different from those sent in
				// secondMortOnClick.
				secondMortLoan = data.getStringExtra("secondMortLoan");
				secondMortLoanAmount = data.getStringExtra("secondMortLoanAmount");
				secondMortYears = data.getStringExtra("secondMortYears");
				secondMortInterestRate = data.getStringExtra("secondMortInterestRate");
				secondMortMonthlyPayment = data.getStringExtra("secondMortMonthlyPayment");
				
				hasSecondMort = true;
				
				// calMonthlyPayment first recomputes the second-mortgage payment from the returned
				// amount, years and rate, replacing the returned payment, then refreshes the
				// labels and the yuan line.
				calMonthlyPayment();
			}
		}
	}
    
	public void toggleCNY()
	{
		View view = findViewById(R.id.layoutMP);
		TextView textViewMonthlyPaymentEx = (TextView) view.findViewById(R.id.textViewMonthlyPaymentEx);
		
		// Hidden until a rate has arrived and the user has turned the yuan display on. Otherwise
		// the total payment, including any second mortgage, is converted: with a payment of 13,271
		// and a rate of 0.9 the line ends in "¥ 11,944".
		if (updateTimeCNY.length() == 0 || !showCNY) {
			textViewMonthlyPaymentEx.setVisibility(View.INVISIBLE);
			textViewMonthlyPaymentEx.setText("");
		} else {
			double dExRateCNY = Utils.toDouble(exrateCNY);
			double dMonthlyPayment = Utils.toDouble(monthlyPayment);
			
			if (hasSecondMort) {
				dMonthlyPayment += Utils.toDouble(secondMortMonthlyPayment);
			}
			
			double dMonthlyPaymentEx = dMonthlyPayment * dExRateCNY;

			textViewMonthlyPaymentEx.setText("(HK$1 = ¥" + exrateCNY + ") " +
				Language.MyLocalizedString(this, R.string.CNY) + "¥ " + amountXToFormat.format(dMonthlyPaymentEx));
			textViewMonthlyPaymentEx.setVisibility(View.VISIBLE);
		}
	}

	public void updateExRateHKDCNY()
	{
		// A new task is made for each call, because an AsyncTask instance can only be executed
		// once.
		new updateExRateTask().execute();
	}
	
	public void setupMP()
	{
		// All three tab layouts reuse the same view ids, so each lookup goes through its own
		// layout view.
		View view = findViewById(R.id.layoutMP);
		final EditText editTextPrice = (EditText) view.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) view.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		final CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		final CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		editTextPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		// The formatting watcher is added first; the next watcher strips commas so grouped text
		// such as "5,000,000" still parses.
		editTextPrice.addTextChangedListener(new NumberTextWatcher2(editTextPrice, "#,###"));
		editTextPrice.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				// Every price change, whether typed or set by code, clears the second mortgage
				// without a notice.
				resetSecondMort(false);
				// Truncated to a whole number: "5000000.7" gives "5000000".
				price = "" + (int) d; 

				// Fields are always updated, but recalculation runs only when no other
				// recalculation or code-driven fill is in progress. Without the flag, the setText
				// calls inside calLoanAmount_MP would start this tab's other watchers again.
				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Loan amount follows from price and percentage, then the payment uses that
					// amount.
					calLoanAmount_MP(); 
					calMonthlyPayment(); 
					mortCalExLayout.showWordAmount(editTextPrice);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", "")); 
				loan = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Changing the percentage keeps the price and moves the loan amount.
					calLoanAmount_MP(); 
					calMonthlyPayment(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextLoanAmount);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher2(editTextLoanAmount, "#,###"));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				loanAmount = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Typing an amount works the other way and sets the percentage: 3,500,000 on a
					// price of 5,000,000 gives 70.
					calLoan_MP(); 
					calMonthlyPayment(); 
					mortCalExLayout.showWordAmount(editTextLoanAmount);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextYears.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextYears.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				// Years are truncated: "25.9" is stored as "25".
				double d = Utils.toDouble(s.toString());
				years = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString());
				// Stored as the parsed double's text, so "3" becomes "3.0" and "2.375" stays
				// "2.375".
				interestRate = d + "";

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calMonthlyPayment(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});
		
		// Only records the flag; it does not start a recalculation.
		checkBoxFirstTimeHomeBuyer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxFirstTimeHomeBuyer.isChecked()) {
					isFirstTimeHomeBuyer = true;
				} else {
					isFirstTimeHomeBuyer = false;
				}
			}
		});
		
		checkBoxCancelInsurance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxCancelInsurance.isChecked()) {
					isCancelInsurance = true;
				} else {
					isCancelInsurance = false;
				}
				
				// Switching insurance on or off changes the monthly total, so the payment is
				// worked out again.
				calMonthlyPayment();
			}
		});
	}
	
	public void setupPrice()
	{
		// On this tab the monthly payment is typed in and price, down payment and loan amount are
		// derived by calPrice.
		View view = findViewById(R.id.layoutPrice);
		final EditText editTextMonthlyPayment = (EditText) view.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		final EditText editTextYears = (EditText) view.findViewById(R.id.editTextYears);
		final EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		final CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		final CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		editTextMonthlyPayment.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher2(editTextMonthlyPayment, "#,###"));
		editTextMonthlyPayment.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				monthlyPayment = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Unlike the payment tab, there is no loan-amount watcher here; calPrice and
					// showPriceResult fill the amount.
					calPrice(); 
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				loan = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		// The loan amount is output only on this tab and is filled by showPriceResult.
		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher(editTextLoanAmount));
		editTextLoanAmount.setEnabled(false);
		
		editTextYears.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextYears.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString());
				years = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString());
				interestRate = d + ""; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calPrice(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		checkBoxFirstTimeHomeBuyer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxFirstTimeHomeBuyer.isChecked()) {
					isFirstTimeHomeBuyer = true;
				} else {
					isFirstTimeHomeBuyer = false;
				}
			}
		});
		
		checkBoxCancelInsurance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxCancelInsurance.isChecked()) {
					isCancelInsurance = true;
				} else {
					isCancelInsurance = false;
				}
				
				// calPrice ignores insurance, so this change only affects what is later shown on
				// the other tabs.
				calPrice();
			}
		});
	}

	public void setupYears()
	{
		// On this tab price, loan share, payment and rate are typed in, and calYears derives the
		// whole number of years.
		View view = findViewById(R.id.layoutYears);
		final EditText editTextPrice = (EditText) view.findViewById(R.id.editTextPrice);
		final EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		final EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		final EditText editTextMonthlyPayment = (EditText) view.findViewById(R.id.editTextMonthlyPayment);
		final EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		final CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		final CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		editTextPrice.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextPrice);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		editTextPrice.addTextChangedListener(new NumberTextWatcher2(editTextPrice, "#,###"));
		editTextPrice.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				price = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Each price or share edit on this tab ends in calYears, which replaces the
					// years field.
					calLoanAmount_Years(); 
					calYears(); 
					mortCalExLayout.showWordAmount(editTextPrice);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextLoan.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
		editTextLoan.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				loan = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calLoanAmount_Years(); 
					calYears(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextLoanAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextLoanAmount);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		editTextLoanAmount.addTextChangedListener(new NumberTextWatcher2(editTextLoanAmount, "#,###"));
		editTextLoanAmount.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				loanAmount = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Typing a loan amount recomputes the percentage against the price, then the
					// term.
					calLoan_Years(); 
					calYears(); 
					mortCalExLayout.showWordAmount(editTextLoanAmount);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextMonthlyPayment.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
				} else {
					mortCalExLayout.hideWordAmount();
				}
			}
		});

		editTextMonthlyPayment.addTextChangedListener(new NumberTextWatcher(editTextMonthlyPayment));
		editTextMonthlyPayment.addTextChangedListener(new TextWatcher() { 
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString().replaceAll(",", ""));
				monthlyPayment = "" + (int) d; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					// Only the term depends on the payment here, so nothing else is recomputed.
					calYears();
					mortCalExLayout.showWordAmount(editTextMonthlyPayment);
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		editTextInterestRate.setOnFocusChangeListener(new View.OnFocusChangeListener() { 
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus) {
					mortCalExLayout.disableWordAmount();
				}
			}
		});

		editTextInterestRate.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				double d = Utils.toDouble(s.toString());
				interestRate = d + ""; 

				if (allowEditTextChange) {
					allowEditTextChange = false;
					calYears(); 
					allowEditTextChange = true;
				}
			} 
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {} 
		});

		checkBoxFirstTimeHomeBuyer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxFirstTimeHomeBuyer.isChecked()) {
					isFirstTimeHomeBuyer = true;
				} else {
					isFirstTimeHomeBuyer = false;
				}
			}
		});
		
		checkBoxCancelInsurance.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (checkBoxCancelInsurance.isChecked()) {
					isCancelInsurance = true;
				} else {
					isCancelInsurance = false;
				}
				
				// The new term is recomputed against the current payment with insurance switched
				// on or off.
				calYears();
			}
		});
	}

	public void reloadActivity()
	{
		if (selectType == 1) {
			showMP();
		} else if (selectType == 2) {
			showPrice();
		} else if (selectType == 3) {
			showYears();
		}
	}

	public void showMP()
	{
		// The flag is cleared for the whole refill, so the setText calls below update fields
		// through the watchers without recalculating.
		allowEditTextChange = false;
		
		// "-1" is left by calYears when the term ran past its limit; this tab needs a real term,
		// so it falls back to 25.
		if (Integer.parseInt(years) == -1) {
			years = "25";
		}
		
		calMonthlyPayment();

		View view = findViewById(R.id.layoutMP);
		EditText editTextPrice = (EditText) view.findViewById(R.id.editTextPrice);
		EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = (EditText) view.findViewById(R.id.editTextYears);
		EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		final CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		final CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		// Each setText still runs the watchers, so the fields are parsed back from their own text;
		// the price watcher also clears any second mortgage at this point.
		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);
		checkBoxFirstTimeHomeBuyer.setChecked(isFirstTimeHomeBuyer);
		checkBoxCancelInsurance.setChecked(isCancelInsurance);
		
		showMPResult();

		View layoutPrice = findViewById(R.id.layoutPrice);
		View layoutYears = findViewById(R.id.layoutYears);

		view.setVisibility(View.VISIBLE);
		layoutPrice.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		
		allowEditTextChange = true;
	}
	
	/**
	 * Fills the payment tab's result labels from the fields; calMonthlyPayment calls it after
	 * every recalculation.
	 */
	public void showMPResult()
	{
		View view = findViewById(R.id.layoutMP);
		TextView textViewDownPayment = (TextView) view.findViewById(R.id.textViewDownPayment);
		TextView textViewMonthlyPayment = (TextView) view.findViewById(R.id.textViewMonthlyPayment);
		View viewSecondMortOn = (View) view.findViewById(R.id.viewSecondMortOn);
		View viewSecondMortOff = (View) view.findViewById(R.id.viewSecondMortOff);
		TextView textViewTotalPaymentLabel = (TextView) view.findViewById(R.id.textViewTotalPaymentLabel);
		TextView textViewMonthlyPaymentDesc = (TextView) view.findViewById(R.id.textViewMonthlyPaymentDesc);
		TextView textViewMonthlyPaymentBasicDesc = (TextView) view.findViewById(R.id.textViewMonthlyPaymentBasicDesc);
		
		double dDownPayment = Utils.toDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));
		
		double dMonthlyPayment = Utils.toDouble(monthlyPayment);

		String mortgageDesc = "";
		
		// The breakdown shows loan payment plus insurance, and stays empty when insurance is
		// cancelled.
		if (!isCancelInsurance) {
			mortgageDesc =  Language.MyLocalizedString(this, R.string.Payment) + " " + 
				amountToFormat.format(Utils.toDouble(loanMonthlyPayment)) + " + " +
				Language.MyLocalizedString(this, R.string.Insurance) + " " +
				amountToFormat.format(Utils.toDouble(monthlyInsurance));
		}
		
		// With a second mortgage the large figure is the sum of both payments, the first-mortgage
		// figure and its breakdown move to their own labels, and a summary of the second loan is
		// shown.
		if (hasSecondMort) {
			TextView textViewMonthlyPaymentSecond = (TextView) view.findViewById(R.id.textViewMonthlyPaymentSecond);
			TextView textViewMonthlyPaymentBasic = (TextView) view.findViewById(R.id.textViewMonthlyPaymentBasic);
			TextView textViewSecondMortDesc = (TextView) view.findViewById(R.id.textViewSecondMortDesc);

			double dSecondMortMonthlyPayment = Utils.toDouble(secondMortMonthlyPayment);

			textViewMonthlyPaymentSecond.setText(amountToFormat.format(dSecondMortMonthlyPayment));
			textViewMonthlyPaymentBasic.setText(amountToFormat.format(dMonthlyPayment));
			textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment + dSecondMortMonthlyPayment));
			textViewTotalPaymentLabel.setText(R.string.Total_Monthly_Payment_S2);
			
			textViewSecondMortDesc.setText(getString(R.string.Loan_Amount__CO_) + secondMortLoan + "% (" + amountToFormat.format(Utils.toDouble(secondMortLoanAmount)) + "), " + secondMortInterestRate + getString(R.string._PT) + ", " + secondMortYears + " " + getString(R.string.Years));
			
			textViewMonthlyPaymentDesc.setVisibility(View.GONE);
			textViewMonthlyPaymentBasicDesc.setText(mortgageDesc);
			textViewMonthlyPaymentBasicDesc.setVisibility(View.VISIBLE);
			
			viewSecondMortOn.setVisibility(View.VISIBLE);
			viewSecondMortOff.setVisibility(View.GONE);
		} else {
			textViewMonthlyPayment.setText(amountToFormat.format(dMonthlyPayment));
			textViewTotalPaymentLabel.setText(R.string.Monthly_Payment);
			textViewMonthlyPaymentBasicDesc.setVisibility(View.GONE);

			textViewMonthlyPaymentDesc.setText(mortgageDesc);
			textViewMonthlyPaymentDesc.setVisibility(View.VISIBLE);
			
			viewSecondMortOn.setVisibility(View.GONE);
			viewSecondMortOff.setVisibility(View.VISIBLE);
		}
	}

	public void showPrice()
	{
		allowEditTextChange = false;

		// calPrice takes no second mortgage into account, so on entering this tab any second
		// mortgage is cleared with a notice and the payment is worked out again without it.
		if (hasSecondMort) {
			resetSecondMort(true);
			calMonthlyPayment();
		}
		
		// A "-1" term from the years tab is replaced by 25, and the price figures are recomputed
		// for that term.
		if (Integer.parseInt(years) == -1) {
			years = "25";
			calPrice();
		}
		
		View view = findViewById(R.id.layoutPrice);
		EditText editTextMonthlyPayment = (EditText) view.findViewById(R.id.editTextMonthlyPayment);
		EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		EditText editTextYears = (EditText) view.findViewById(R.id.editTextYears);
		EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		TextView textViewDownPayment = (TextView) view.findViewById(R.id.textViewDownPayment);
		TextView textViewPrice = (TextView) view.findViewById(R.id.textViewPrice);
		CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		editTextMonthlyPayment.setText(monthlyPayment);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextYears.setText(years);
		editTextInterestRate.setText(interestRate);
		// The raw down payment set here is replaced by the formatted value in showPriceResult.
		textViewDownPayment.setText(downPayment);
		textViewPrice.setText(price);
		checkBoxFirstTimeHomeBuyer.setChecked(isFirstTimeHomeBuyer);
		checkBoxCancelInsurance.setChecked(isCancelInsurance);
		
		showPriceResult();

		View layoutMP = findViewById(R.id.layoutMP);
		View layoutYears = findViewById(R.id.layoutYears);

		layoutMP.setVisibility(View.GONE);
		layoutYears.setVisibility(View.GONE);
		view.setVisibility(View.VISIBLE);
		
		allowEditTextChange = true;
	}
	
	/**
	 * Refreshes the price tab outputs: the disabled loan-amount field and the formatted down
	 * payment and price.
	 */
	public void showPriceResult()
	{
		View view = findViewById(R.id.layoutPrice);
		TextView textViewDownPayment = (TextView) view.findViewById(R.id.textViewDownPayment);
		TextView textViewPrice = (TextView) view.findViewById(R.id.textViewPrice);
		EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);

		editTextLoanAmount.setText(loanAmount);
		
		double dDownPayment = Utils.toDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));
		
		double dPrice = Utils.toDouble(price);
		textViewPrice.setText(amountToFormat.format(dPrice));
	}

	public void showYears()
	{
		allowEditTextChange = false;
		
		// As on the price tab, a second mortgage is cleared with a notice because calYears does
		// not use it.
		if (hasSecondMort) {
			resetSecondMort(true);
			calMonthlyPayment();
		}

		View view = findViewById(R.id.layoutYears);
		EditText editTextPrice = (EditText) view.findViewById(R.id.editTextPrice);
		EditText editTextLoan = (EditText) view.findViewById(R.id.editTextLoan);
		EditText editTextLoanAmount = (EditText) view.findViewById(R.id.editTextLoanAmount);
		EditText editTextMonthlyPayment = (EditText) view.findViewById(R.id.editTextMonthlyPayment);
		EditText editTextInterestRate = (EditText) view.findViewById(R.id.editTextInterestRate);
		CheckBox checkBoxFirstTimeHomeBuyer = (CheckBox) view.findViewById(R.id.checkBoxFirstTimeHomeBuyer);
		CheckBox checkBoxCancelInsurance = (CheckBox) view.findViewById(R.id.checkBoxCancelInsurance);

		editTextPrice.setText(price);
		editTextLoan.setText(loan);
		editTextLoanAmount.setText(loanAmount);
		editTextMonthlyPayment.setText(monthlyPayment);
		editTextInterestRate.setText(interestRate);
		checkBoxFirstTimeHomeBuyer.setChecked(isFirstTimeHomeBuyer);
		checkBoxCancelInsurance.setChecked(isCancelInsurance);
		
		showYearsResult();

		View layoutMP = findViewById(R.id.layoutMP);
		View layoutPrice = findViewById(R.id.layoutPrice);

		view.setVisibility(View.VISIBLE);
		layoutMP.setVisibility(View.GONE);
		layoutPrice.setVisibility(View.GONE);
		
		allowEditTextChange = true;
	}
	
	public void showYearsResult()
	{
		View view = findViewById(R.id.layoutYears);
		TextView textViewDownPayment = (TextView) view.findViewById(R.id.textViewDownPayment);
		TextView textViewYears = (TextView) view.findViewById(R.id.textViewYears);
		
		double dDownPayment = Utils.toDouble(downPayment);
		textViewDownPayment.setText(amountToFormat.format(dDownPayment));
		
		// getYears returns -1 when the loan would not be repaid within its iteration limit, and
		// that case shows an input error message instead of a number.
		if (Integer.parseInt(years) == -1) {
			textViewYears.setText(Language.MyLocalizedString(this, R.string.Incorrect_Input_EM));
		} else {
			textViewYears.setText(years);
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Ids other than the three tab buttons leave selectType as it was, but the current tab is
		// still reloaded.
		if (group == actionBarOption) {
			if (checkedId == R.id.btnMP) {
				selectType = 1;
			} else if (checkedId == R.id.btnPrice) {
				selectType = 2;
			} else if (checkedId == R.id.btnYears) {
				selectType = 3;
			}
			reloadActivity();
		}
	}

	/**
	 * Loan amount is price times the percentage: 5,000,000 at 60 gives 3000000. A missing or
	 * non-positive price or share gives 0.
	 */
	public void calLoanAmount_MP()
	{
		double dPrice = Utils.toDouble(price);
		double dLoan = Utils.toDouble(loan);
		double dLoanAmount = 0;
		
		if (dPrice > 0 && dLoan > 0) {
			dLoanAmount = dPrice * dLoan / 100;
		}
		
		loanAmount = roundToFormat.format(dLoanAmount);
		
		EditText editTextLoanAmount = (EditText) findViewById(R.id.layoutMP).findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
	}

	/**
	 * The reverse of calLoanAmount_MP: 3,000,000 over 5,000,000 gives 60; the result is rounded,
	 * so shares that are not whole numbers are lost.
	 */
	public void calLoan_MP()
	{
		double dPrice = Utils.toDouble(price);
		double dLoanAmount = Utils.toDouble(loanAmount);
		double dLoan = 0;
		
		if (dPrice > 0 && dLoanAmount > 0) {
			dLoan = dLoanAmount / dPrice * 100;
		}
		
		loan = roundToFormat.format(dLoan);

		EditText editTextLoan = (EditText) findViewById(R.id.layoutMP).findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
	}

	/**
	 * The payment is the loan amount divided by the annuity factor, plus the insurance premium
	 * spread by the same factor. With the defaults (3,000,000 over 25 years at 2.375%) the factor
	 * is about 226.06, so the payment is about 13,271. Insurance is 0, because 60% is not above
	 * the 0.6 threshold.
	 */
	public void calMonthlyPayment()
	{
		// Calc Second Mort Monthly Payment
		calSecondMortMonthlyPayment();
		
		// First Mort Monthly Payment Cal
		double dPrice = Utils.toDouble(price);
		double dLoan = Utils.toDouble(loan);
		double dLoanAmount = Utils.toDouble(loanAmount);
		double dYears = Utils.toDouble(years);
		double dInterestRate = Utils.toDouble(interestRate);

		double dDownPayment = 0;
		double dMonthlyPayment = 0;
		double dLoanMonthlyPayment = 0;
		double dMonthlyInsurance = 0;
		
		// Results are reset first, so a term of zero or less leaves every output at "0".
		downPayment = "0";
		monthlyPayment = "0";
		monthlyInsurance = "0";
		loanMonthlyPayment = "0";
		
		if (dYears > 0) {
			dDownPayment = dPrice - dLoanAmount;

			// Money from a second mortgage lowers the cash down payment: price 5,000,000, first
			// loan 3,000,000 and second loan 1,000,000 leave 1,000,000.
			if (hasSecondMort) {
				dDownPayment -= Utils.toDouble(secondMortLoanAmount);
			}

			// The annual percentage is turned into a monthly fraction: 2.375 gives about
			// 0.0019792.
			double ratePerTenor = getInterestFactor(dYears, dInterestRate / 100 / 12);

			dMonthlyPayment = dLoanAmount / ratePerTenor;
			dLoanMonthlyPayment = dMonthlyPayment;
			
			// The one-time premium depends on price, loan and whole-year term, and is spread over
			// the term at the loan rate, so it is worked out even when it is later left out.
			dMonthlyInsurance = getMortgageInsurance(dPrice, dLoanAmount, (int) dYears) / ratePerTenor;
			
			if (!isCancelInsurance) {
				dMonthlyPayment += dMonthlyInsurance;
			}
			
			monthlyPayment = roundToFormat.format(dMonthlyPayment);
			loanMonthlyPayment = roundToFormat.format(dLoanMonthlyPayment);
			monthlyInsurance = roundToFormat.format(dMonthlyInsurance);
			downPayment = roundToFormat.format(dDownPayment);
		}
		
		// Labels and the yuan line are refreshed at the end of every recalculation, including the
		// one inside resetData.
		showMPResult();
		toggleCNY();
	}
	
	/**
	 * The typed payment is treated as loan repayment alone, with no insurance. A payment of 13,271
	 * over 25 years at 2.375% supports about 3,000,000; at 60% the down payment is 3,000,000 / 60
	 * * 40 = 2,000,000, so the price is about 5,000,000.
	 */
	public void calPrice()
	{
		double dMonthlyPayment = Utils.toDouble(monthlyPayment);
		double dLoan = Utils.toDouble(loan);
		double dYears = Utils.toDouble(years);
		double dInterestRate = Utils.toDouble(interestRate);
		
		// A term under one year gives a factor of 0, and so a loan amount of 0.
		double ratePerTenor = getInterestFactor(dYears, dInterestRate / 100 / 12);

		double dLoanAmount = dMonthlyPayment * ratePerTenor;
		double dDownPayment = 0;
		
		// A share of zero or less leaves the down payment at 0, and the price then equals the loan
		// amount.
		if (dLoan > 0) {
			dDownPayment = dLoanAmount / dLoan * (100 - dLoan);
		}
	
		loanAmount = roundToFormat.format(dLoanAmount);
		downPayment = roundToFormat.format(dDownPayment);
		price = roundToFormat.format(dDownPayment + dLoanAmount);

		showPriceResult();
	}
	
	/**
	 * Same formula as calLoanAmount_MP, but the result goes into the years tab's field.
	 */
	public void calLoanAmount_Years()
	{
		double dPrice = Utils.toDouble(price);
		double dLoan = Utils.toDouble(loan);
		double dLoanAmount = 0;
		
		if (dPrice > 0 && dLoan > 0) {
			dLoanAmount = dPrice * dLoan / 100;
		}
		
		loanAmount = roundToFormat.format(dLoanAmount);

		EditText editTextLoanAmount = (EditText) findViewById(R.id.layoutYears).findViewById(R.id.editTextLoanAmount);
		editTextLoanAmount.setText(loanAmount);
	}

	/**
	 * Same formula as calLoan_MP, but the result goes into the years tab's field.
	 */
	public void calLoan_Years()
	{
		double dPrice = Utils.toDouble(price);
		double dLoanAmount = Utils.toDouble(loanAmount);
		double dLoan = 0;
		
		if (dPrice > 0 && dLoanAmount > 0) {
			dLoan = dLoanAmount / dPrice * 100;
		}
		
		loan = roundToFormat.format(dLoan);

		EditText editTextLoan = (EditText) findViewById(R.id.layoutYears).findViewById(R.id.editTextLoan);
		editTextLoan.setText(loan);
	}

	public void calYears()
	{
		double dPrice = Utils.toDouble(price);
		double dLoan = Utils.toDouble(loan);
		double dInterestRate = Utils.toDouble(interestRate);
		double dMonthlyPayment = Utils.toDouble(monthlyPayment);
		// This parse throws on text that is not a whole number; the value is overwritten two lines
		// later.
		double dYears = Integer.parseInt(years); 

		// 5,000,000 at 60% gives a down payment of 2,000,000 and a loan of 3,000,000.
		double dDownPayment = dPrice * (1 - (dLoan / 100));
		double dLoanAmount = dPrice - dDownPayment;
		// The loan-to-payment ratio is the annuity factor the term must reach: 3,000,000 / 13,271
		// is about 226.06, reached at about 300 months, which gives 25. A payment of 0 makes the
		// ratio infinite, so getYears returns -1; 0 over 0 gives NaN, which ends the loop at once
		// with 0.
		dYears = getYears(dLoanAmount / dMonthlyPayment, dInterestRate / 100 / 12);

		downPayment = roundToFormat.format(dDownPayment);
		years = roundToFormat.format(dYears);

		showYearsResult();
	}
	
	// Counts the months needed to repay, returns whole years or -1 when it exceeds the month limit
	public int getYears(double x, double interestPerMonth)
	{
		int i = 0;
		double n = 1 + interestPerMonth;
		double f = n;
		
		// Each pass takes one more month's discount factor away from x, so after i passes x has
		// had the i-month annuity factor taken off. The loop stops at the first month whose factor
		// covers x. At zero interest x = 13 needs 13 passes, and floor(13 / 12) gives 1 year.
		while(x > 0 && i < 1189) {
			x -= (1 / f);
			f *= n;
			i++;
		}
		
		// Partial years are dropped; reaching 1189 passes gives -1.
		if (i < 1189) {
	    	return (int) Math.floor(i / 12.0);
		} else {
	    	return -1;
		}
	}

	/**
	 * The defaults are a 5,000,000 price with 60% (3,000,000) borrowed over 25 years at 2.375%.
	 * The second mortgage is cleared without a notice, and the payment is then worked out so the
	 * labels match the inputs.
	 */
	public void resetData()
	{
		price = "5000000";
		loan = "60";
		loanAmount = "3000000";
		years = "25";
		interestRate = "2.375";
		downPayment = "0";
		monthlyPayment = "0";

		isFirstTimeHomeBuyer = false;
		isCancelInsurance = false;

		resetSecondMort(false);
		calMonthlyPayment();
	}

	public void reset(View v)
	{
		// Only the fields are reset by resetData; reloadActivity then writes them into the visible
		// tab.
		resetData();
		reloadActivity();
	}

	public void secondMortOnClick(View v)
	{
		// The second-mortgage screen gets the current price and the current second-loan values;
		// its result comes back through onActivityResult with request code 101.
		Intent myIntent = new Intent(MortCalEx.this, MortCalExSecondMort.class);
		Bundle bundle = new Bundle();
		
		Log.d("test2", secondMortLoanAmount);
		
		bundle.putString("price", price);
		bundle.putString("secloan", secondMortLoan);
		bundle.putString("secloanamount", secondMortLoanAmount);
		bundle.putString("secyears", secondMortYears);
		bundle.putString("secinterestrate", secondMortInterestRate);
		bundle.putString("secmonthlyPayment", secondMortMonthlyPayment);
		
		myIntent.putExtras(bundle);
		startActivityForResult(myIntent, MORTCALEXSECONDMORT_ACTIVITY_REQUEST_CODE);
	}
	
	/**
	 * Checks are made in a fixed order and only the first problem is reported, in an alert.
	 * Otherwise the inputs, the yuan rate and the second mortgage go to the detail screen.
	 */
	public void cal(View v)
	{
		// This local shadows the field and throws on text that is not a whole number; a "-1" term
		// fails the years check below.
		int years = Integer.parseInt(this.years); 

		String errMsg = "";

		if (price.length() == 0) {
			errMsg = Language.MyLocalizedString(this, R.string.Please_input_the_price);
		} else if (loan.length() == 0) {
			errMsg = Language.MyLocalizedString(this, R.string.Please_input_the_loan_amount);
		} else if (monthlyPayment.length() == 0) {
			errMsg = Language.MyLocalizedString(this, R.string.Please_input_the_monthly_payment);
		} else if (years <= 0) {
			errMsg = Language.MyLocalizedString(this, R.string.Please_input_the_year);
		} else if (interestRate.length() == 0) {
			errMsg = Language.MyLocalizedString(this, R.string.Please_input_the_interest_rate);
		}

		if (errMsg.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 

			builder.setTitle(Language.MyLocalizedString(this, R.string.Mortgage_Cal));
			builder.setMessage(errMsg);
			builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);
			builder.show();
		} else {
			// Show MortCalExDetail Activity
			Intent myIntent = new Intent(MortCalEx.this, MortCalExDetail.class);
			Bundle bundle = new Bundle();

			bundle.putString("price", price);
			bundle.putString("loan", loan);
			bundle.putString("loanAmount", loanAmount);
			// The field's text is sent, not the parsed local.
			bundle.putString("years", this.years);
			bundle.putString("interestrate", interestRate);
			
			bundle.putString("exrateCNY", exrateCNY);
			bundle.putString("updateTimeCNY", updateTimeCNY);
			
			bundle.putBoolean("isFirstTimeHomeBuyer", isFirstTimeHomeBuyer);
			bundle.putBoolean("isCancelInsurance", isCancelInsurance);
			
			bundle.putBoolean("hasSecondMort", hasSecondMort);
			bundle.putString("secondMortLoan", secondMortLoan);
			bundle.putString("secondMortLoanAmount", secondMortLoanAmount);
			bundle.putString("secondMortYears", secondMortYears);
			bundle.putString("secondMortInterestRate", secondMortInterestRate);
			bundle.putString("secondMortMonthlyPayment", secondMortMonthlyPayment);
			
			myIntent.putExtras(bundle);
			
			startActivity(myIntent);
		}
	}

	/**
	 * Removes the second mortgage without a notice and works the payment out again, so the totals
	 * lose the second loan.
	 */
	public void secondMortDeleteOnClick(View view) {		
		resetSecondMort(false);
		calMonthlyPayment();
	}

	/**
	 * With showMsg the notice is only shown; the fields are cleared straight away and nothing
	 * waits for the OK button.
	 */
	public void resetSecondMort(boolean showMsg) {		
		if (showMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(R.string.Notes__CO_Second_Mortgage_has_been_cleared_DT);
			builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//do nothing
				}
			});
			builder.show();
		}
		
		hasSecondMort = false;
		secondMortLoan = "20";
		secondMortYears = "10";
		secondMortInterestRate = "5.0";
		secondMortMonthlyPayment = "0";
		secondMortLoanAmount = "0";
	}

	/**
	 * Only the second-mortgage payment is recomputed, from its amount, term and monthly rate, with
	 * the same annuity factor as the first loan. Without a second mortgage it is forced to "0" so
	 * totals do not pick up a stale value. A term of zero or less gives 0.
	 */
	public void calSecondMortMonthlyPayment()
	{
		if (hasSecondMort) {
			double dPrice = Utils.toDouble(price);
			double dLoan = Utils.toDouble(secondMortLoan);
			double dLoanAmount = Utils.toDouble(secondMortLoanAmount);

			double dMonthlyPayment = 0;

			double dYears = Utils.toDouble(secondMortYears);
			double dInterestRate = Utils.toDouble(secondMortInterestRate);

			if (dYears > 0) {
				double rateT = getInterestFactor(dYears, dInterestRate / 100 / 12);
				
				dMonthlyPayment = dLoanAmount / rateT;
			}

			// The amount is rewritten as a rounded whole number, so a fractional amount passed
			// back is rounded here.
			secondMortLoanAmount = roundToFormat.format(dLoanAmount);
			secondMortMonthlyPayment = roundToFormat.format(dMonthlyPayment);
		} else {
			secondMortMonthlyPayment = "0";
		}
	}

	/**
	 * Chooses a premium table: the second table above 6,000,000; between 4,000,000 and 6,000,000
	 * only when at least 90% is borrowed; otherwise the first. Price 5,000,000 with a 4,500,000
	 * loan goes to the second table, with a 4,000,000 loan to the first.
	 */
	public double getMortgageInsurance(double price, double loan, int tenor)
	{
		if (price > 6000000) {
			return getNewMortgageInsurance(price, loan, tenor);
		} else if (price > 4000000) {
			if (loan / price >= 0.9) {
				return getNewMortgageInsurance(price, loan, tenor);
			} else {
				return getOldMortgageInsurance(price, loan, tenor);
			}
		} else {
			return getOldMortgageInsurance(price, loan, tenor);
		}
	}
	
	/**
	 * Sums (1 + i)^-k for k from 1 to 12 whole years of months; dividing a loan by it gives the
	 * level monthly payment. The term is truncated (25.9 gives 300 months), under one year gives
	 * 0, and zero interest gives the month count, e.g. 12 for one year.
	 */
	public double getInterestFactor(double t, double i)
	{
		double n = 1 + i;
		
		double rate = 0;
		
		double rateT = n;
		
		for (int k = 0; k < ((int) t) * 12; k++) {
			rate += 1 / rateT;
			rateT *= n;
		}
		
		return rate;
	}

	/**
	 * Fetches the rate off the UI thread; onPostExecute applies the result on the UI thread, where
	 * toggleCNY may touch views.
	 */
	protected class updateExRateTask extends AsyncTask<HttpResponse, Integer, String>
	{
		@Override
		protected void onPreExecute() {
		}

		protected String doInBackground(HttpResponse... responses) {
			String result = null;
			DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());

			// A POST with a JSON content-type header but no body; the reply is read as text
			// whatever its type.
			HttpPost httppostReq = new HttpPost("https://app.rates.example/agent/rss/exrate.php?id=HKDCNY");

			httppostReq.setHeader("Content-type", "application/json");

			InputStream inputStream = null;
			HttpResponse response;

			try {
				response = httpclient.execute(httppostReq);
				HttpEntity entity = response.getEntity();
				inputStream = entity.getContent();

				@SuppressWarnings("resource")
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8), 8);
				StringBuilder sBuilder = new StringBuilder();

				String line = null;

				// Lines are joined with "\n", which is enough for the JSON parser.
				while ((line = bReader.readLine()) != null) {
	    			sBuilder.append(line + "\n");
	    		}

				result = sBuilder.toString();
			} catch (Exception e) {
				// Any failure returns "Error", which is not valid JSON, so onPostExecute leaves
				// the previous rate in place.
				result = "Error";
			} finally {
				// The stream is closed on both paths, and a failure while closing is ignored.
				try {
					if (inputStream != null) {
						inputStream.close();
					}
				} catch (Exception squish) {
				}
			}

			return result;
		}

		protected void onProgressUpdate(Integer... progress) {
			// Do nothing	
		}

		protected void onPostExecute(String result) {
			try {
				JSONObject jsonObject = null;

				jsonObject = new JSONObject(result);

				// Expects an object whose "results" array has, in its first entry, "hkdcny",
				// "date" and "time" strings; a missing key throws JSONException, which is
				// swallowed.
				JSONArray jsonArray = jsonObject.getJSONArray("results");

				// An empty array leaves the rate, its update time and the yuan line as they were.
				if (jsonArray.length() > 0) {
					JSONObject exchangeRate = jsonArray.getJSONObject(0);

					String hkdCNY = exchangeRate.getString("hkdcny");
					String date = exchangeRate.getString("date");
					String time = exchangeRate.getString("time");

					exrateCNY = hkdCNY;
					updateTimeCNY = date + " " + time;

					toggleCNY();
				}
			} catch (JSONException e) {
			}
		}
	}

    /**
     * The second premium table: a one-time premium equal to the loan times a rate picked by
     * borrowing share and whole-year term. Nothing is charged at 60% or less, or for terms over 30
     * years. A 7,000,000 price with 6,300,000 borrowed (0.9) over 25 years gives 6,300,000 ×
     * 0.0472 = 297,360.
     */
    public double getNewMortgageInsurance(double price, double loan, int tenor)
    {
        double result = 0;
        // The share is taken from the loan as passed in, before the next step can zero it.
        double lvr = loan / price;

        if (loan < 1) {
            loan = 0;
        }

        // The borrowing-share bands are over 0.6 up to 0.8, over 0.8 up to 0.85, and over 0.85. A
        // zero price with a positive loan gives an infinite share and falls in the top band.
        if (lvr <= 0.6) {
            return result;
        } else if (tenor <= 10) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0132;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0207;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0299;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 11 && tenor <= 15) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0173;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0262;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0366;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 16 && tenor <= 20) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0213;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0308;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0431;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 21 && tenor <= 25) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0230;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0339;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0472;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 26 && tenor <= 30) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0247;
                return result;
            } else if (lvr > 0.8  && lvr <= 0.85) {
                result = loan * 0.0351;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0500;
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }

    /**
     * The first premium table, with the same bands and structure as the second but lower rates. A
     * 3,000,000 price with 2,700,000 borrowed (0.9) over 25 years gives 2,700,000 × 0.0410 =
     * 110,700. At 2,400,000 (0.8) over 10 years it gives 2,400,000 × 0.0115 = 27,600.
     */
    public double getOldMortgageInsurance(double price, double loan, int tenor)
    {
        double result = 0;
        double lvr = loan / price;

        if (loan < 1) {
            loan = 0;
        }

        // At exactly 60% no premium is charged, so the default 5,000,000 price with 3,000,000
        // borrowed has no insurance.
        if (lvr <= 0.6) {
            return result;
        } else if (tenor <= 10) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0115;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.018;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.026;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 11 && tenor <= 15) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.015;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0228;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0318;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 16 && tenor <= 20) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0185;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0268;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0375;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 21 && tenor <= 25) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0200;
                return result;
            } else if (lvr > 0.8 && lvr <= 0.85) {
                result = loan * 0.0295;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0410;
                return result;
            } else {
                return result;
            }
        } else if (tenor >= 26 && tenor <= 30) {
            if (lvr > 0.6 && lvr <= 0.8) {
                result = loan * 0.0215;
                return result;
            } else if (lvr > 0.8  && lvr <= 0.85) {
                result = loan * 0.0305;
                return result;
            } else if (lvr > 0.85) {
                result = loan * 0.0435;
                return result;
            } else {
                return result;
            }
        } else {
            return result;
        }
    }
}
