/*
 * Second-mortgage calculator screen. It receives the property price and earlier second-mortgage
 * values as string extras and fills gaps with defaults of 20 percent, 10 years and 5.0 percent.
 * Editing the percentage recalculates the loan amount from the fixed price, and editing the amount
 * recalculates the percentage. Each edit then recomputes the monthly payment as loan amount
 * divided by getInterestFactor. All inputs live as strings that are parsed again on each
 * recalculation. allowEditTextChange stops the watchers from setting each other off, and cal
 * returns the results while cancel just closes.
 */
package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;

public class MortCalExSecondMort extends ABActivity {
    EditText editTextPrice;
    EditText editTextLoan;
    EditText editTextLoanAmount;
    EditText editTextYears;
    EditText editTextInterestRate;
    TextView textViewMonthlyPayment;
    private String price;
    private String secondMortLoan;
    private String secondMortLoanAmount;
    private String secondMortYears;
    private String secondMortInterestRate;
    private String secondMortMonthlyPayment;
    /**
     * True only while no recalculation is running. A watcher clears it before writing to the
     * linked field, so that field's watcher stores its value but skips its own recalculation,
     * which would otherwise bounce back and forth.
     */
    private boolean allowEditTextChange;

    /**
     * roundToFormat gives whole numbers without grouping so they parse back with
     * Double.parseDouble; amountToFormat is for display only, e.g. 12345.6 becomes "12346" and
     * "HK$ 12,346".
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    DecimalFormat amountToFormat = new DecimalFormat("HK$ #,##0");

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mortcalexsecondmort);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        TopBar.add(this, "MortCalExSecondMort", Language.MyLocalizedString(this, R.string.Second_Mortgage));

        allowEditTextChange = true;

        editTextPrice = (EditText) findViewById(R.id.editTextPrice);
        editTextLoan = (EditText) findViewById(R.id.editTextLoan);
        editTextLoanAmount = (EditText) findViewById(R.id.editTextLoanAmount);
        editTextYears = (EditText) findViewById(R.id.editTextYears);
        editTextInterestRate = (EditText) findViewById(R.id.editTextInterestRate);
        textViewMonthlyPayment = (TextView) findViewById(R.id.textViewMonthlyPayment);

        // The price is read-only; every calculation uses the value passed in.
        editTextPrice.setEnabled(false);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            price = bundle.getString("price", "");
            secondMortLoan = bundle.getString("secloan", "");
            secondMortLoanAmount = bundle.getString("secloanamount", "");
            secondMortYears = bundle.getString("secyears", "");
            secondMortInterestRate = bundle.getString("secinterestrate", "");
            secondMortMonthlyPayment = bundle.getString("secmonthlyPayment", "");
        }

        if (secondMortLoan.equals("")) secondMortLoan = "20";
        if (secondMortYears.equals("")) secondMortYears = "10";
        if (secondMortInterestRate.equals("")) secondMortInterestRate = "5.0";
        // An absent or "0" amount is derived from price and percentage, e.g. price "5000000" at
        // "20" gives 1000000.0. Plain concatenation stores it as "1000000.0", not the rounded
        // form.
        if (secondMortLoanAmount.equals("") || secondMortLoanAmount.equals("0")) {
            double dblPrice = Double.parseDouble(price);
            double dblLoan = Double.parseDouble(secondMortLoan);
            double loanAmount = dblPrice * (dblLoan / 100);
            secondMortLoanAmount = loanAmount + "";
            editTextLoanAmount.setText(loanAmount + "");
        } else {
            editTextLoanAmount.setText(secondMortLoanAmount);
        }

        Log.d("test", secondMortLoanAmount);

        editTextPrice.setText(price);
        editTextLoan.setText(secondMortLoan);
        editTextYears.setText(secondMortYears);
        editTextInterestRate.setText(secondMortInterestRate);

        // Watchers are attached only after the fields are filled, so the setText calls above
        // trigger no recalculation; the payment is then computed once directly.
        setupMP();
        calMonthlyPayment();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void calMonthlyPayment() {
        double dblPrice = Double.parseDouble(price);
        double dblPct = Double.parseDouble(secondMortLoan);
        double dblLoanAmount = Double.parseDouble(secondMortLoanAmount);
        double dblYears = Double.parseDouble(secondMortYears);
        double dblRate = Double.parseDouble(secondMortInterestRate);
        double monthPayment = 0.0f;

        // Years of 0 or less, which is also what empty or invalid text becomes, give a payment of
        // 0. Example: 1000000 over 10 years at 5 percent uses a monthly rate of about 0.0041667, a
        // factor of about 94.28 and a payment of about 10607.
        if (dblYears > 0) {
            double dblRatePerMonth = dblRate / 100 / 12;
            double dblIntFactor = getInterestFactor(dblYears, dblRatePerMonth);
            monthPayment = dblLoanAmount / dblIntFactor;
        }

        // The unformatted whole number is what cal returns; the view shows the currency form.
        secondMortMonthlyPayment = roundToFormat.format(monthPayment);
        textViewMonthlyPayment.setText(amountToFormat.format(monthPayment));
    }

    public void setupMP() {
        editTextLoan.addTextChangedListener(new NumberTextWatcher(editTextLoan));
        editTextLoan.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double amount = 0.0;
                try {
                    // Invalid text leaves 0. The percentage is cut to an int, so "20.7" is stored
                    // as "20".
                    amount = Utils.toDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException nfe) {
                }

                secondMortLoan = (int) amount + "";

                // Example: editing the percentage makes calLoanAmount_MP write the amount field.
                // That fires the amount watcher, which stores the value but, with the flag false,
                // does not call calLoan_MP.
                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoanAmount_MP();
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editTextLoanAmount.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double amount = 0.0;
                try {
                    amount = Double.parseDouble(s.toString().replaceAll(",", ""));
                } catch (NumberFormatException nfe) {
                }

                // The amount is cut to a whole number string; empty or invalid text stores "0".
                secondMortLoanAmount = (int) amount + "";

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calLoan_MP();
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editTextYears.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double amount = 0.0;
                try {
                    amount = Double.parseDouble(s.toString());
                } catch (NumberFormatException nfe) {
                }

                // Years are kept whole, matching the whole-year cast in getInterestFactor.
                secondMortYears = (int) amount + "";

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        editTextInterestRate.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                double amount = 0;
                try {
                    amount = Double.parseDouble(s.toString());
                } catch (NumberFormatException nfe) {
                }

                // The rate keeps its decimals, e.g. "5.0".
                secondMortInterestRate = amount + "";

                if (allowEditTextChange) {
                    allowEditTextChange = false;
                    calMonthlyPayment();
                    allowEditTextChange = true;
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    // Price * Loan% -> Loan Amount
    public void calLoanAmount_MP() {
        double dblPrice = Double.parseDouble(price);
        double dblLoan = Double.parseDouble(secondMortLoan);
        double dblLoanAmount = Double.parseDouble(secondMortLoanAmount);
        double loanAmount;

        // If price or percentage is not positive, for example a cleared percentage field read as
        // 0, the current amount is kept. Example: 5000000 × 20 / 100 gives "1000000".
        if (dblPrice > 0 && dblLoan > 0)
            loanAmount = dblPrice * dblLoan / 100;
        else
            loanAmount = dblLoanAmount;

        secondMortLoanAmount = roundToFormat.format(loanAmount);
        // Writing the field fires the amount watcher, which only stores the value because the flag
        // is off.
        editTextLoanAmount.setText(secondMortLoanAmount);
    }

    // Loan Amount / Price -> Loan%
    public void calLoan_MP() {
        double dblPrice = Double.parseDouble(price);
        double dblLoanAmount = Double.parseDouble(secondMortLoanAmount);
        double dblLoan = Double.parseDouble(secondMortLoan);

        // Example: an amount of 1000000 against a price of 5000000 gives 20, which is stored as
        // "20". When price is not positive, the current percentage is kept unchanged.
        if (dblPrice > 0)
            dblLoan = dblLoanAmount / dblPrice * 100;

        // This rounds to a whole percent, e.g. 24.69 becomes "25", while the percentage watcher
        // cuts typed values down instead.
        secondMortLoan = roundToFormat.format(dblLoan);
        editTextLoan.setText(secondMortLoan);
    }

    public void cancel(View v) {
        finish();
    }

    /**
     * Returns the current strings under keys that differ from the incoming ones ("secloan" comes
     * in, "secondMortLoan" goes out); the price is not returned.
     */
    public void cal(View v) {
        Intent intent = new Intent();
        intent.putExtra("secondMortLoan", secondMortLoan);
        intent.putExtra("secondMortLoanAmount", secondMortLoanAmount);
        intent.putExtra("secondMortYears", secondMortYears);
        intent.putExtra("secondMortInterestRate", secondMortInterestRate);
        intent.putExtra("secondMortMonthlyPayment", secondMortMonthlyPayment);

        setResult(RESULT_OK, intent);

        finish();
    }

    // Sum of monthly discount factors over the loan term
    public double getInterestFactor(double years, double i) {
        double dblIntFactor = 0.0F;
        double pvFactor = 1.0F + i;
        // The cast drops any fraction of a year before it is turned into months.
        int n = 12 * (int) years;

        // pvFactor starts at 1 + i, so the first payment is discounted by one full month.
        for (int t = 0; t < n; t++) {
            dblIntFactor += 1 / pvFactor;
            pvFactor *= (1 + i);
        }

        return dblIntFactor;
    }

}
