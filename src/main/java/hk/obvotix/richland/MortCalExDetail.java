/*
 * Builds a mortgage cost breakdown screen from the price, loan, rate and term values passed in the
 * launching Intent, with an optional second mortgage. All rows live in parallel arrays indexed by
 * the kRecord_* fields, and section boundaries are derived from the rowCount_* fields, so both
 * must agree. When a second mortgage is present, secondMortRecordIndex must run before InitTask:
 * the task allocates the arrays from recordCount, fills them in calMortgage and then attaches
 * ListAdapter on the UI thread. Checked rows are summed into an initial-expenses total, and their
 * codes are persisted in SharedPreferences slots so the choice survives restarts. A segmented
 * control switches between this list and a WebView that loads a server-built detail page.
 */
package hk.obvotix.richland;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

public class MortCalExDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * Number of SharedPreferences slots (keys prefix+0 to prefix+19) that can hold the codes of
     * checked rows. The reset, restore and incremental-update methods all scan exactly this many
     * slots.
     */
    final int savedMortCalExDetailAmountCheckedMaxIndex = 20;
    /**
     * Slot keys are this prefix followed by an index, and prefix+"Done" records that the slots
     * were filled once. Changing the string makes earlier stored selections unreachable, so the
     * next start falls back to the defaults.
     */
    final String savedMortCalExDetailAmountCheckedPrefix = "savedMortCalExDetailAmountChecked4";
    /**
     * Preference key for the currency choice; getShowCNY reads it in onChangeLocale and
     * saveShowCNY writes it from toggleCurrency.
     */
    final String savedMortCalExDetailShowCNYPrefix = "savedMortCalExDetailShowCNY";

    //Section
    final int kSection_Summary = 0;
    /**
     * Section numbers follow the order of the blocks in the record arrays; sectionInPosition and
     * isSectionHeader walk the row counts in this same order.
     */
    final int kSection_Stresstest = 1;
    final int kSection_Other = 2;
    final int kSection_Reg = 3;
    final int kSection_Stampduty = 4;
    final int kSection_Total = 5;
    final int kSection_SSD = 6;

    //Row Count
    int rowCount_Summary = 11;
    /**
     * These counts add up to recordCount, and each section's header is its first row. The default
     * sum is 11+3+7+6+5+2+6 = 40, which matches indices 0..39 below. rowCount_Summary is not final
     * because secondMortRecordIndex grows it by 7.
     */
    final int rowCount_Stresstest = 3;
    final int rowCount_Other = 7;
    final int rowCount_Reg = 6;
    final int rowCount_Stampduty = 5;
    final int rowCount_Total = 2;
    final int rowCount_SSD = 6;

    /**
     * Evaluated at construction to 40 for the single-mortgage layout; secondMortRecordIndex
     * recomputes it, and initRecord sizes every array from whatever value it holds at that moment.
     */
    int recordCount = rowCount_Summary + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;

    //Records Index
    int kRecord_HeaderSummary = 0;
    /**
     * Default single-mortgage indices. Each section header must equal the sum of the earlier
     * section counts (for example HeaderStresstest 11 = rowCount_Summary, HeaderOther 14 = 11+3),
     * because isSectionHeader compares positions with those sums rather than with these fields.
     */
    int kRecord_Price = 1;
    int kRecord_Downpayment = 2;
    int kRecord_Loanamount = 3;
    int kRecord_LoanMonthlypayment = 4;
    int kRecord_MonthlyInsurance = 5;
    int kRecord_Monthlypayment = 6;
    int kRecord_Interestrate = 7;
    int kRecord_Years = 8;
    int kRecord_Totalpayment = 9;
    int kRecord_Totalinterestpaid = 10;

    int kRecord_HeaderStresstest = 11;
    int kRecord_Stresstest_interestrate = 12;
    int kRecord_Stresstest_income = 13;

    int kRecord_HeaderOther = 14;
    int kRecord_Spagreement = 15;

    int kRecord_Assignment = 16;
    int kRecord_Mortgagedeed = 17;
    int kRecord_Agencycommission = 18;
    int kRecord_Mortgageinsurance = 19;
    /**
     * The remark row has an empty caption, so exportToText skips it and getView shows only its
     * remark text.
     */
    int kRecord_Expensesremark = 20;

    int kRecord_HeaderReg = 21;
    int kRecord_Spreg = 22;
    int kRecord_Grantdeed = 23;
    int kRecord_Regmortgagedeed = 24;
    int kRecord_Regfee = 25;
    int kRecord_Landregister = 26;

    int kRecord_HeaderStampduty = 27;
    int kRecord_Stampduty = 28;
    /**
     * This row, kRecord_Stampduty and kRecord_Stampdutydsd are alternatives: the click handler
     * clears the other two whenever one of them is toggled, and resetSavedAmountChecked leaves
     * this one and Stampdutydsd unchecked.
     */
    int kRecord_Stampdutydsd_New = 29;
    int kRecord_Stampdutydsd = 30;
    int kRecord_Stampdutybsd = 31;

    int kRecord_HeaderTotal = 32;
    /**
     * Last row that exportToText includes. Its display text is written directly by calTotalChecked
     * rather than formatted from dValue.
     */
    int kRecord_Total = 33;

    int kRecord_HeaderSSD = 34;
    int kRecord_Stampdutyssd6 = 35;
    int kRecord_Stampdutyssd12 = 36;
    int kRecord_Stampdutyssd36 = 37;
    int kRecord_Stampdutyremark = 38;
    /**
     * Carries only a remark: the HK$-to-CNY rate line while showCNY is on, and an empty string
     * otherwise.
     */
    int kRecord_Exrate = 39;

    /**
     * Raw strings from the Intent extras. calMortgage parses them with Double.parseDouble, and
     * reloadActivity concatenates them unchanged into the detail-page query string.
     */
    private String pPrice;
    private String pLoan;
    private String pLoanAmount;
    private String pYears;
    private String pInterestRate;
    private String pSecondMortLoan;
    private String pSecondMortLoanAmount;
    private String pSecondMortYears;
    private String pSecondMortInterestRate;
    private boolean pIsFirstTimeHomeBuyer;
    private boolean pIsCancleInsurance;
    private boolean pHasSecondMort;
    private String pExrateCNY;
    private String pUpdateTimeCNY;
    InitTask initTask;

    /**
     * isLoadDetail becomes true once the WebView has been given the detail URL. toggleCurrency
     * clears it so that the page is requested again with the new currency.
     */
    private boolean showCNY = false;
    private boolean isLoadDetail = false;
    /**
     * 1 shows the summary list and 2 shows the WebView detail; it is set by onCheckedChanged and
     * read by reloadActivity.
     */
    private int selectType;

    /**
     * One slot per record index. A dValue of -1 marks a row with no numeric amount, whose dAmount
     * text is left as given. A dValueFrom of 0 or more turns the amount into a "from - to" range.
     * dCode is the key under which a checked row is persisted.
     */
    private String[] dCaption;
    private String[] dAmount;
    private String[] dRemark;
    private String[] dCode;
    private boolean[] dCanChecked;
    private boolean[] dChecked;
    private double[] dValue;
    private double[] dValueFrom;
    int[] dSectionindex;

    SegmentedRadioGroupColor segmentType;
    private WebView myWebView;

    /**
     * Formats to a whole number with no grouping. calMortgage passes its output to
     * updateRecordAtIndex, which parses it back, so dValue always holds rounded amounts.
     * DecimalFormat rounds HALF_EVEN by default: 1234.5 gives "1234" and 1235.5 gives "1236".
     */
    DecimalFormat roundToFormat = new DecimalFormat("###0");
    /**
     * Display formats for HK dollars and yuan; for example 1234567 gives "$1,234,567" or
     * "￥1,234,567".
     */
    DecimalFormat amountToFormat = new DecimalFormat("$#,##0");
    DecimalFormat amountCNYToFormat = new DecimalFormat("￥#,##0");

    /**
     * Only delegates; the layout, the Intent values and the background calculation are all set up
     * in onChangeLocale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onChangeLocale() {
        // Builds the whole screen: reads the extras, remaps indices for a second mortgage,
        // restores the currency choice, configures the WebView and starts InitTask. Each call
        // creates and runs a new InitTask.
        super.onChangeLocale();

        setContentView(R.layout.mortcalexdetail);

        TopBar.add(this, "MortCalExDetail", Language.MyLocalizedString(this, R.string.Mortgage_Detail));

        Bundle bundle = getIntent().getExtras();

        // With no extras, the string fields stay null and the three flags stay false.
        if (bundle != null) {
            pPrice = bundle.getString("price");
            pLoan = bundle.getString("loan");
            pLoanAmount = bundle.getString("loanAmount");
            pYears = bundle.getString("years");
            pInterestRate = bundle.getString("interestrate");
            pExrateCNY = bundle.getString("exrateCNY");
            pUpdateTimeCNY = bundle.getString("updateTimeCNY");
            pIsFirstTimeHomeBuyer = bundle.getBoolean("isFirstTimeHomeBuyer");
            pIsCancleInsurance = bundle.getBoolean("isCancelInsurance");
            pHasSecondMort = bundle.getBoolean("hasSecondMort");
            pSecondMortLoan = bundle.getString("secondMortLoan");
            pSecondMortLoanAmount = bundle.getString("secondMortLoanAmount");
            pSecondMortYears = bundle.getString("secondMortYears");
            pSecondMortInterestRate = bundle.getString("secondMortInterestRate");
            pSecondMortMonthlyPayment = bundle.getString("secondMortMonthlyPayment");
        }
        // Must happen before InitTask starts, because initRecord reads recordCount and calMortgage
        // reads the remapped indices.
        if (pHasSecondMort) {
            secondMortRecordIndex();
        }

        segmentType = (SegmentedRadioGroupColor) findViewById(R.id.segmentType);
        segmentType.setOnCheckedChangeListener(this);
        // The screen opens on the summary list; this matches the first branch of reloadActivity.
        selectType = 1;

        showCNY = getShowCNY();

        // Set up the detail web view
        myWebView = (WebView) findViewById(R.id.layoutDetailWebview);
        myWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        myWebView.getSettings().setUseWideViewPort(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.clearCache(true);
        // Sets the initial zoom as a percentage, scaling the page by the display width relative to
        // a 320-wide layout.
        float scale = Utils.getDisplayWidth(this) / 320 * 100.0F;
        myWebView.setInitialScale((int) scale);

        // The detail loading indicator is swapped for the WebView container only when loading
        // reports 100 percent.
        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100) {
                    findViewById(R.id.layoutDetailLoading).setVisibility(View.GONE);
                    findViewById(R.id.layoutDetailMain).setVisibility(View.VISIBLE);

                }
            }
        });
        // Follows every link inside this WebView instead of passing it to another app.
        myWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                view.loadUrl(urlNewString);
                return true;
            }
        });

        // Execute InitTask
        initTask = new InitTask();
        // The background task fills the arrays. Its onPostExecute attaches the adapter, so the
        // list stays empty until then.
        initTask.execute(this);

    }

    /**
     * These indices are assigned only in secondMortRecordIndex and stay 0 otherwise. Every use of
     * them in calMortgage and getView is guarded by pHasSecondMort.
     */
    String pSecondMortMonthlyPayment;
    int kRecord_TotalMonthlypayment;
    int kRecord_SecondMortLoanamount;
    int kRecord_SecondMortMonthlyPayment;
    int kRecord_SecondMortInterestrate;
    int kRecord_SecondMortYears;
    int kRecord_SubHeaderBasicMortgage;
    int kRecord_SubHeaderSecondMortgage;


    /**
     * Inserts seven Summary rows (two sub-headers, four second-mortgage rows and a combined
     * monthly payment) and shifts every later index by 7. For example, HeaderStresstest moves from
     * 11 to 18 and Exrate from 39 to 46.
     */
    public void secondMortRecordIndex()
    {
        // The compound assignment grows rowCount_Summary from 11 to 18 and recordCount from 40 to
        // 47. Each call adds another 7, so this relies on being called once before the arrays are
        // allocated.
        recordCount = (rowCount_Summary+=7) + rowCount_Stresstest + rowCount_Other + rowCount_Reg + rowCount_Stampduty + rowCount_Total + rowCount_SSD;
        kRecord_HeaderSummary = 0;
        kRecord_Price = 1;
        kRecord_Downpayment = 2;
        kRecord_SubHeaderBasicMortgage = 3;
        kRecord_Loanamount = 4;
        kRecord_LoanMonthlypayment = 5;
        kRecord_MonthlyInsurance = 6;
        kRecord_Monthlypayment = 7;
        kRecord_Interestrate = 8;
        kRecord_Years = 9;
        kRecord_SubHeaderSecondMortgage = 10;
        kRecord_SecondMortLoanamount = 11;
        kRecord_SecondMortMonthlyPayment = 12;
        kRecord_SecondMortInterestrate = 13;
        kRecord_SecondMortYears = 14;
        kRecord_TotalMonthlypayment = 15;
        kRecord_Totalpayment = 16;
        kRecord_Totalinterestpaid = 17;

        kRecord_HeaderStresstest = 18;
        kRecord_Stresstest_interestrate = 19;
        kRecord_Stresstest_income = 20;

        kRecord_HeaderOther = 21;
        kRecord_Spagreement = 22;

        kRecord_Assignment = 23;
        kRecord_Mortgagedeed = 24;
        kRecord_Agencycommission = 25;
        kRecord_Mortgageinsurance = 26;
        kRecord_Expensesremark = 27;

        kRecord_HeaderReg = 28;
        kRecord_Spreg = 29;
        kRecord_Grantdeed = 30;
        kRecord_Regmortgagedeed = 31;
        kRecord_Regfee = 32;
        kRecord_Landregister = 33;

        kRecord_HeaderStampduty = 34;
        kRecord_Stampduty = 35;
        kRecord_Stampdutydsd_New = 36;
        kRecord_Stampdutydsd = 37;
        kRecord_Stampdutybsd = 38;

        kRecord_HeaderTotal = 39;
        kRecord_Total = 40;

        kRecord_HeaderSSD = 41;
        kRecord_Stampdutyssd6 = 42;
        kRecord_Stampdutyssd12 = 43;
        kRecord_Stampdutyssd36 = 44;
        kRecord_Stampdutyremark = 45;
        kRecord_Exrate = 46;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the same dialog as the more button.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void moreOnClick(View view) {
        showMenu();
    }

    /**
     * The dialog has three forms. While showing CNY it offers a switch back to HK$. With an empty
     * update time it offers no currency item. Otherwise it offers a switch to CNY. Each switch
     * index must match its item array, and any exception only goes to the debug log.
     */
    public void showMenu() {
        try {
            AlertDialog.Builder shareDialog = new AlertDialog.Builder(this);

            shareDialog.setTitle(Language.MyLocalizedString(this, R.string.Please_select_item));

            if (showCNY) {
                String[] _items = new String[]{
                        Language.MyLocalizedString(this, R.string.Share),
                        Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses),
                        Language.MyLocalizedString(this, R.string.Show_Currency_In_HK_DS),
                        Language.MyLocalizedString(this, R.string.Cancel)
                };
                shareDialog.setItems(_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                share();
                                break;
                            case 1:
                                resetTotalChecked();
                                break;
                            case 2:
                                toggleCurrency(false);
                                break;
                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            } else if (pUpdateTimeCNY.length()==0) {
                String[] _items = new String[]{
                        Language.MyLocalizedString(this, R.string.Share),
                        Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses),
                        Language.MyLocalizedString(this, R.string.Cancel)
                };
                shareDialog.setItems(_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                share();
                                break;
                            case 1:
                                resetTotalChecked();
                                break;
                            case 2:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            } else {
                String[] _items = new String[]{
                        Language.MyLocalizedString(this, R.string.Share),
                        Language.MyLocalizedString(this, R.string.Reset_Initial_Expenses),
                        Language.MyLocalizedString(this, R.string.Show_Currency_In_China_Yuan),
                        Language.MyLocalizedString(this, R.string.Cancel)
                };
                shareDialog.setItems(_items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                share();
                                break;
                            case 1:
                                resetTotalChecked();
                                break;
                            case 2:
                                toggleCurrency(true);
                                break;
                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }
            // The dialog is built and shown inside the try block, so a failure there is logged and
            // no menu appears.
            AlertDialog alert = shareDialog.create();

            alert.show();

        } catch (Exception e) {
            Log.d("test", "" + e);
        }
    }

    /**
     * Sends the text from exportToText to a chooser as plain text, with a localized summary title
     * as the subject.
     */
    public void share() {
        String title, message;
        title = Language.MyLocalizedString(this, R.string.Mortgage_Calculator__HY_Summary);

        message = exportToText();

        // Share the summary text with other apps
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(Intent.createChooser(sendIntent, Language.MyLocalizedString(this, R.string.Share_via)));
    }

    /**
     * Persists the choice, rebuilds every amount string and the total, then redraws the visible
     * rows. If the detail page was already loaded, clearing isLoadDetail makes reloadActivity
     * request it again in the new currency. On the summary tab it only hides and shows layouts, so
     * the reload waits until the user switches to detail.
     */
    public void toggleCurrency(boolean _showCNY) {
        showCNY = _showCNY;

        saveShowCNY();

        updateMortRecordAmount();
        calTotalChecked();

        ListView list = (ListView) findViewById(R.id.list);
        list.invalidateViews();

        if (isLoadDetail) {
            isLoadDetail = false;
            reloadActivity();
        }
    }

    /**
     * Walks rows 0 to kRecord_Total, so the SSD section and the exchange-rate row are never
     * exported. Rows are skipped when insurance is cancelled and the row is an insurance line,
     * when the caption is empty, or when a row can be checked but is not. Headers appear as
     * "[caption]" with a blank line before every header except the first; other rows appear as
     * "caption : amount".
     */
    public String exportToText() {
        String text = "";

        int row = 0;
        for (int i = 0; i <= kRecord_Total; i++) {
            if (pIsCancleInsurance && (i == kRecord_MonthlyInsurance || i==kRecord_LoanMonthlypayment || i==kRecord_Mortgageinsurance)) {
                continue;
            }

            if (dCaption[i].length()==0 )
                continue;
            // Keeps a row when it is checked or is not checkable at all, so fixed summary lines
            // are always included.
            if (!(dChecked[i] || !dCanChecked[i]))
                continue;

            if (isSectionHeader(sectionInPosition(i), i)) {
                if (row != 0) {
                    text = text + "\n";
                }
                text = text + "[" + dCaption[i] + "]\n";
            } else {
                // Adds a blank line before the Initial Expenses total. The total's header row has
                // an empty caption and was already skipped.
                if (i == kRecord_Total) {
                    text = text + "\n";
                }
                text = text + dCaption[i] + " : " + dAmount[i] + "\n";
            }
            row++;
        }

        // The exchange-rate footnote is added only in CNY mode, using the same rate and time
        // strings as the Exrate remark.
        if (showCNY) {
            text = text + "\nHK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + "  ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")\n";
        }

        text = text + "\n(" + Language.MyLocalizedString(this, R.string.Richland_Mortgage_Calculator) + ")";

        return text;
    }

    /**
     * Restores the default selection and rewrites the stored slots, then recalculates and redraws
     * the total and the visible rows.
     */
    public void resetTotalChecked() {
        resetSavedAmountChecked();
        calTotalChecked();

        ListView list = (ListView) findViewById(R.id.list);
        list.invalidateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Caches the views of one list row in its tag, so a recycled row skips the findViewById
     * lookups.
     */
    static public class ViewHolder {
        View viewItem;
        View viewItemIn;
        View viewHeader;
        View viewRecord;
        TextView textHeader;
        TextView textCaption;
        TextView textAmount;
        TextView textRemark;
        CheckBox checkboxSelected;
    }

    /**
     * These four setters show the second argument when the first is empty. The adapter calls them
     * only with non-empty text and an empty fallback.
     */
    public void setHeader(TextView textHeader, String header, String remark) {
        if (header.length() == 0) {
            textHeader.setText(remark);
        } else {
            textHeader.setText(header);
        }
    }

    public void setCaption(TextView textCaption, String caption, String remark) {
        if (caption.length() == 0) {
            textCaption.setText(remark);
        } else {
            textCaption.setText(caption);
        }
    }

    public void setRemark(TextView textRemark, String remark, String empty) {
        if (remark.length() == 0) {
            textRemark.setText(empty);
        } else {
            textRemark.setText(remark);
        }
    }

    public void setAmount(TextView textAmount, String amount, String remark) {
        if (amount.length() == 0) {
            textAmount.setText(remark);
        } else {
            textAmount.setText(amount);
        }
    }

    /**
     * Summary mode only toggles layout visibility. Detail mode builds the query from the raw
     * Intent strings and loads it once until isLoadDetail is cleared. For example, switching tabs
     * back and forth reuses the already loaded page.
     */
    public void reloadActivity() {
        if (selectType == 1) { // Summary
            findViewById(R.id.layoutDetail).setVisibility(View.GONE);
            findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
        } else if (selectType == 2) { // Detail
            findViewById(R.id.layoutInfo).setVisibility(View.GONE);
            findViewById(R.id.layoutDetail).setVisibility(View.VISIBLE);
            if (!isLoadDetail) {
                isLoadDetail = true;

                String url;
                // The CNY variant adds the rate, the currency and the URL-encoded update time. If
                // encoding fails, the time parameter is sent empty.
                if (showCNY) {
                    String _pUpdateTime = "";
                    try {
                        _pUpdateTime = URLEncoder.encode(pUpdateTimeCNY, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    url = "http://app.mortgage-service.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + this.getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(this)
                            + "&p=" + pPrice + "&l=" + pLoan + "&la=" + pLoanAmount + "&y=" + pYears + "&i=" + pInterestRate + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sla=" + pSecondMortLoanAmount + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate + "&exrate=" + pExrateCNY + "&cur=CNY&curupdatetime=" + _pUpdateTime;
                } else {
                    url = "http://app.mortgage-service.example/agent/rss/mortgage2v_detail_with_secondmort.php?lang=" + Language.getLang(this) + "&agtcode=" + this.getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(this)
                            + "&p=" + pPrice + "&l=" + pLoan + "&la=" + pLoanAmount + "&y=" + pYears + "&i=" + pInterestRate + "&sm=" + (pHasSecondMort ? "1" : "0") + "&sl=" + pSecondMortLoan + "&sla=" + pSecondMortLoanAmount + "&sy=" + pSecondMortYears + "&si=" + pSecondMortInterestRate ;
                }

                // The cid parameter is the MD5 of the full URL followed by a string resource, and
                // it is appended last. Its value therefore depends on every earlier parameter in
                // its exact order.
                String cid = Utils.md5(url + this.getResources().getString(R.string.KEY_MORTGAGE));
                url += "&cid=" + cid;
                myWebView.loadUrl(url);
            }
            myWebView.clearFocus();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group == segmentType) {
            if (checkedId == R.id.btnSummary) { // Summary
                selectType = 1;
            } else if (checkedId == R.id.btnDetail) { // Detail
                selectType = 2;
            }
            reloadActivity();
        }
    }

    /**
     * A section's header is its first row. The start index is found by adding the counts of the
     * earlier sections. In the default layout the starts are Stresstest 11, Other 14, Reg 21,
     * Stampduty 27, Total 32 and SSD 34; Summary uses kRecord_HeaderSummary. With a second
     * mortgage every start moves by 7.
     */
    public boolean isSectionHeader(int section, int position) {
        if (section == kSection_Summary) {
            return (position == kRecord_HeaderSummary);
        }

        int startRecord = 0 + rowCount_Summary;
        if (section == kSection_Stresstest) {
            return (position == startRecord);
        }

        startRecord += rowCount_Stresstest;
        if (section == kSection_Other) {
            return (position == startRecord);
        }

        startRecord += rowCount_Other;
        if (section == kSection_Reg) {
            return (position == startRecord);
        }

        startRecord += rowCount_Reg;
        if (section == kSection_Stampduty) {
            return (position == startRecord);
        }

        startRecord += rowCount_Stampduty;
        if (section == kSection_Total) {
            return (position == startRecord);
        }

        startRecord += rowCount_Total;
        if (section == kSection_SSD) {
            return (position == startRecord);
        }

        return false;
    }

    /**
     * Compares the position with running totals of the section counts. For example, position 25 in
     * the default layout passes 11, 14 and 21 but is below 27, so it is in Reg. Positions at or
     * beyond recordCount return -1.
     */
    public int sectionInPosition(int position) {
        // Summary
        int startRecord = 0 + rowCount_Summary;
        if (position < startRecord) {
            return kSection_Summary;
        }

        // Stresstest
        startRecord += rowCount_Stresstest;
        if (position < startRecord) {
            return kSection_Stresstest;
        }

        // Other
        startRecord += rowCount_Other;
        if (position < startRecord) {
            return kSection_Other;
        }

        // Reg
        startRecord += rowCount_Reg;
        if (position < startRecord) {
            return kSection_Reg;
        }

        // Stampduty
        startRecord += rowCount_Stampduty;
        if (position < startRecord) {
            return kSection_Stampduty;
        }

        // Total
        startRecord += rowCount_Total;
        if (position < startRecord) {
            return kSection_Total;
        }

        // SSD
        startRecord += rowCount_SSD;
        if (position < startRecord) {
            return kSection_SSD;
        }

        return -1;
    }

    /**
     * Returns the row count for a section number, or 0 for an unknown section.
     */
    public int numberOfRowInSection(int section) {
        int startRecord = 0;
        switch (section) {
            case kSection_Summary:
                startRecord += rowCount_Summary;
                break;
            case kSection_Stresstest:
                startRecord += rowCount_Stresstest;
                break;
            case kSection_Other:
                startRecord += rowCount_Other;
                break;
            case kSection_Reg:
                startRecord += rowCount_Reg;
                break;
            case kSection_Stampduty:
                startRecord += rowCount_Stampduty;
                break;
            case kSection_Total:
                startRecord += rowCount_Total;
                break;
            case kSection_SSD:
                startRecord += rowCount_SSD;
                break;
            default:
                break;
        }

        return startRecord;
    }

    public double calSecondMortMonthlyPayment(double price, double loan, double loanAmount, double years, double interestRate)
    {
        return loanAmount / getInterestFactor(years, interestRate / 100d / 12d);
    }

    /**
     * Runs initRecord and calMortgage off the UI thread. The adapter and click listener are
     * attached only in onPostExecute.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
        protected String doInBackground(Context... c) {
            initRecord();
            calMortgage();

            return "COMPLETE";
        }

        // can use UI thread here
        protected void onPreExecute() {
            super.onPreExecute();
        }

        // can use UI thread here
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        // can use UI thread here
        protected void onCancelled() {
            super.onCancelled();
        }

        // can use UI thread here
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The click listener acts only on checkable rows. It flips the checkbox, stores the
            // change, and then enforces the rule that at most one of the three first, second and
            // non-residential stamp duty rows stays checked.
            ListView list = (ListView) findViewById(R.id.list);
            list.setAdapter(new ListAdapter());
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
                    if (position < recordCount && dCanChecked[position]) {

                        ViewHolder holder = (ViewHolder) v.getTag();
                        boolean checked = !holder.checkboxSelected.isChecked();
                        holder.checkboxSelected.setChecked(checked);
                        dChecked[position] = checked;
                        updateSavedAmountChecked(position);

                        // Clicking any one of the three stamp duty alternatives clears the other
                        // two, whether the click checked it or unchecked it. Each cleared row is
                        // saved and redrawn separately.
                        if (position == kRecord_Stampduty) {
                            dChecked[kRecord_Stampdutydsd] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd);
                            updateItemAtPosition(kRecord_Stampdutydsd);
                            dChecked[kRecord_Stampdutydsd_New] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                            updateItemAtPosition(kRecord_Stampdutydsd_New);
                        } else if (position == kRecord_Stampdutydsd) {
                            dChecked[kRecord_Stampduty] = false;
                            updateSavedAmountChecked(kRecord_Stampduty);
                            updateItemAtPosition(kRecord_Stampduty);
                            dChecked[kRecord_Stampdutydsd_New] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd_New);
                            updateItemAtPosition(kRecord_Stampdutydsd_New);
                        } else if (position == kRecord_Stampdutydsd_New) {
                            dChecked[kRecord_Stampduty] = false;
                            updateSavedAmountChecked(kRecord_Stampduty);
                            updateItemAtPosition(kRecord_Stampduty);
                            dChecked[kRecord_Stampdutydsd] = false;
                            updateSavedAmountChecked(kRecord_Stampdutydsd);
                            updateItemAtPosition(kRecord_Stampdutydsd);
                        }
                        // The total is recalculated after the dependent rows have been cleared, so
                        // it never counts two stamp duty alternatives at once.
                        calTotalChecked();

                    }
                }
            });

            // Swaps the list loading indicator for the list only after the adapter is in place.
            findViewById(R.id.layoutInfoLoading).setVisibility(View.GONE);
            findViewById(R.id.layoutInfoMain).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sums dValue over the checked rows. In CNY mode each value is converted and rounded to a
     * whole yuan before it is added, so the total matches the sum of the displayed row figures.
     * For example, at a rate of 0.9, values 1001 and 1002 give 901 + 902 = 1803. The result is
     * written straight into the total's dAmount text.
     */
    public void calTotalChecked() {
        double total = 0d;
        if (showCNY) {
            double exchangeRate = Double.parseDouble(pExrateCNY);
            for (int i = 0; i < recordCount; i++) {
                if (dChecked[i]) {
                    total += Double.parseDouble(roundToFormat.format(dValue[i] * exchangeRate));
                }
            }
            dAmount[kRecord_Total] = amountCNYToFormat.format(total);
        } else {
            for (int i = 0; i < recordCount; i++) {
                if (dChecked[i]) {
                    total += dValue[i];
                }
            }
            dAmount[kRecord_Total] = amountToFormat.format(total);
        }

        updateItemAtPosition(kRecord_Total);
    }

    /**
     * Rebinds a row only if it is currently on screen. Rows off screen pick up the new values when
     * getView runs as they scroll into view.
     */
    public void updateItemAtPosition(int position) {
        ListView list = (ListView) findViewById(R.id.list);
        int visiblePosition = position - list.getFirstVisiblePosition();
        View view = list.getChildAt(visiblePosition);
        if (view != null) {
            list.getAdapter().getView(position, view, list);
        }
    }

    /**
     * Rebuilds the amount text of every row whose dValue is 0 or more. Rows marked -1 keep their
     * preset text, such as the rate and term rows and the total. A range row such as the title
     * deed shows "$230 - $450", or "￥207 - ￥405" at a rate of 0.9.
     */
    public void updateMortRecordAmount() {
        if (showCNY) {
            double exchangeRate = Double.parseDouble(pExrateCNY);
            for (int i = 0; i < recordCount; i++) {
                if (dValue[i] >= 0d) {
                    if (dValueFrom[i] >= 0d) {
                        dAmount[i] = amountCNYToFormat.format(dValueFrom[i]*exchangeRate) + " - " + amountCNYToFormat.format(dValue[i]*exchangeRate);
                    } else {
                        dAmount[i] = amountCNYToFormat.format(dValue[i]*exchangeRate);
                    }
                }
            }
            dRemark[kRecord_Exrate] = "HK$ 1 = " + Language.MyLocalizedString(this, R.string.CNY) + " ¥ " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
        } else {
            for (int i = 0; i < recordCount; i++) {
                if (dValue[i] >= 0d) {
                    if (dValueFrom[i] >= 0d) {
                        dAmount[i] = amountToFormat.format(dValueFrom[i]) + " - " + amountToFormat.format(dValue[i]);
                    } else {
                        dAmount[i] = amountToFormat.format(dValue[i]);
                    }
                }
            }
            dRemark[kRecord_Exrate] = "";
        }
    }

    /**
     * The value string is parsed with Double.parseDouble, so "-1" marks a row without an amount.
     * The amount argument is usually empty and is filled by updateMortRecordAmount; only text rows
     * such as interest rate and term supply it here.
     */
    public void updateRecordAtIndex(int index, String caption, String amount, String value, double valueFrom, boolean canChecked, String remark, String code, int sectionIndex) {
        dCaption[index] = caption;
        dAmount[index] = amount;
        dValue[index] = Double.parseDouble(value);
        dValueFrom[index] = valueFrom;
        dCanChecked[index] = canChecked;
        dRemark[index] = remark;
        dCode[index] = code;
        dSectionindex[index] = sectionIndex;
    }

    /**
     * The arrays are sized from the current recordCount, so secondMortRecordIndex must run before
     * this. Checked flags start false, and string slots stay null until updateRecordAtIndex fills
     * them.
     */
    public void initRecord() {
        dCaption = new String[recordCount];
        dAmount = new String[recordCount];
        dRemark = new String[recordCount];
        dSectionindex = new int[recordCount];
        dValueFrom = new double[recordCount];
        dValue = new double[recordCount];
        dCanChecked = new boolean[recordCount];
        dChecked = new boolean[recordCount];
        dCode = new String[recordCount];
    }

    /**
     * Parses the inputs and computes the basic loan and its insurance. It writes every row, adds
     * the second mortgage if present, and works out the stress test and the fixed fees. It then
     * formats the amounts, restores the checked rows and totals them.
     */
    public void calMortgage() {

        double valuePrice = Double.parseDouble(pPrice);
        // The result is discarded; the call only throws if pLoan is not numeric.
        Double.parseDouble(pLoan);
        double valueLoanAmount = Double.parseDouble(pLoanAmount);
        double valueYears = Double.parseDouble(pYears);
        double valueInterestRate = Double.parseDouble(pInterestRate);

        // Down payment is the price minus the loan amount, minus the second loan as well when
        // there is one. For example, a price of 5,000,000 with loans of 3,500,000 and 500,000
        // leaves 1,000,000.
        double valueDownPayment = valuePrice - valueLoanAmount;
        double valueSecondMortLoanAmount = Double.parseDouble(pSecondMortLoanAmount);

        String indent = "";
        if (pHasSecondMort) {
            // The indent pushes the basic-mortgage rows under their sub-header; it stays empty
            // when there is no second mortgage.
            indent = "    ";
            valueDownPayment -= valueSecondMortLoanAmount;
        }

        // The factor is the sum of the monthly discount factors over whole years (the cast drops
        // any fraction of a year), so the loan divided by the factor is the level monthly payment.
        // The same factor spreads the one-time insurance premium over the term.
        double interestFactor = getInterestFactor(valueYears, valueInterestRate / 100d / 12d);
        int years = (int)valueYears;
        double valueLoanMonthlyPayment = valueLoanAmount / interestFactor;                                 //Loan payment
        // The insurance table is chosen from the price, the loan and the whole years. For example,
        // price 5,000,000, loan 4,000,000 (ratio 0.8, below 0.9) and 30 years use the old table at
        // 0.0215, which gives 86,000.
        double valueMortgageInsurance = getMortgageInsurance(valuePrice, valueLoanAmount, years);          //One-time insurance
        double valueInsuranceMonthlyPayment = valueMortgageInsurance / interestFactor;                     //Insurance payment
        double valueMonthlyPayment = valueLoanMonthlyPayment;

        // Insurance is financed together with the loan unless cancelled
        if (!pIsCancleInsurance) {
            // When insurance is not cancelled, its monthly share is added to the payment and the
            // premium to the loan. The total interest below is then measured against the loan plus
            // the premium, and the stress test also uses that larger amount.
            valueMonthlyPayment += valueInsuranceMonthlyPayment;
            valueLoanAmount += valueMortgageInsurance;
        }

        int months = years * 12;
        // Total repayment is months times the monthly payment, and interest is that total minus
        // the financed amount. For example, 10,000 a month over 240 months on 1,800,000 gives
        // 2,400,000 repaid and 600,000 of interest.
        double valueTotalpayment = months * valueMonthlyPayment;
        double valueTotalinterestpaid = valueTotalpayment - valueLoanAmount;

        //Header Summary
        updateRecordAtIndex(kRecord_HeaderSummary, Language.MyLocalizedString(this, R.string.Calculation_of_Mortgage_Terms_and_Estimate_of_Expenses), "", "-1", -1, false, "", "", kSection_Summary);
        //Price
        updateRecordAtIndex(kRecord_Price, Language.MyLocalizedString(this, R.string.Property_Price), "", roundToFormat.format(valuePrice), -1d, false, "", "", kSection_Summary);
        //Downpayment
        updateRecordAtIndex(kRecord_Downpayment, Language.MyLocalizedString(this, R.string.Down_Payment), "", roundToFormat.format(valueDownPayment), -1d, true, "", "DOWNPAYMENT", kSection_Summary);

        //Loanamount
        if (pIsCancleInsurance) {
            updateRecordAtIndex(kRecord_Loanamount, indent +  Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%)", "", roundToFormat.format(valueLoanAmount), -1d, false, "", "", kSection_Summary);
        } else {
            updateRecordAtIndex(kRecord_Loanamount, indent + Language.MyLocalizedString(this, R.string.Loan_Amount) + " (" + pLoan + "%+" + Language.MyLocalizedString(this, R.string.Insurance) + ")", "", roundToFormat.format(valueLoanAmount), -1d, false, "", "", kSection_Summary);
        }

        //Loan payment
        updateRecordAtIndex(kRecord_LoanMonthlypayment, indent + Language.MyLocalizedString(this, R.string.Loan_Payment__LBMonthly_RB), "", roundToFormat.format(valueLoanMonthlyPayment), -1d, false, "", "", kSection_Summary);

        //Insurance payment
        updateRecordAtIndex(kRecord_MonthlyInsurance, indent + Language.MyLocalizedString(this, R.string.Insurance__LBMonthly_RB), "", roundToFormat.format(valueInsuranceMonthlyPayment), -1d, false, "", "", kSection_Summary);

        //All payment
        if (pIsCancleInsurance) {
            updateRecordAtIndex(kRecord_Monthlypayment, indent + Language.MyLocalizedString(this, R.string.Monthly_Payment_S2), "", roundToFormat.format(valueMonthlyPayment), -1d, false, "", "", kSection_Summary);
        } else {
            updateRecordAtIndex(kRecord_Monthlypayment, indent + Language.MyLocalizedString(this, R.string.Monthly_Payment_S1), "", roundToFormat.format(valueMonthlyPayment), -1d, false, "", "", kSection_Summary);
        }

        //Interest Rate
        updateRecordAtIndex(kRecord_Interestrate, indent + Language.MyLocalizedString(this, R.string.Interest_Rate), pInterestRate + Language.MyLocalizedString(this, R.string._PT_) + months + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1d, false, "", "", kSection_Summary);

        //years
        updateRecordAtIndex(kRecord_Years, indent + Language.MyLocalizedString(this, R.string.Term), pYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1d, false, "", "", kSection_Summary);
        //Total payment
        updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(valueTotalpayment), -1d, false, "", "", kSection_Summary);
        //Total interest paid
        updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid), "", roundToFormat.format(valueTotalinterestpaid), -1d, false, "", "", kSection_Summary);

        // The two totals written above are rewritten after this block with the second mortgage
        // added. The suffix marks the stress-test income as based on the basic loan only.
        String _basic = "";
        if (pHasSecondMort) {
            double valueSecondMortLoan = Double.parseDouble(pSecondMortLoan);
            // The term is parsed with Integer.parseInt, so a fractional year string throws here,
            // unlike the basic term, which is parsed as a double.
            double valueSecondMortYears = Integer.parseInt(pSecondMortYears);
            double valueSecondMortMonthlyPayment = calSecondMortMonthlyPayment(valuePrice, valueSecondMortLoan, valueSecondMortLoanAmount, valueSecondMortYears, Double.parseDouble(pSecondMortInterestRate));
            int months2nd = (int)valueSecondMortYears * 12;
            double total2nd = months2nd * valueSecondMortMonthlyPayment;

            updateRecordAtIndex(kRecord_SubHeaderBasicMortgage, this.getString(R.string.Basic_Mortgage), "", "-1", -1d, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SubHeaderSecondMortgage, this.getString(R.string.Second_Mortgage), "", "-1", -1d, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SecondMortLoanamount, indent + Language.MyLocalizedString(this, R.string.Loan_Amount) + "(" + pSecondMortLoan + "%)", "", roundToFormat.format(valueSecondMortLoanAmount), -1d, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SecondMortMonthlyPayment, indent + Language.MyLocalizedString(this, R.string.Monthly_Payment), "", roundToFormat.format(valueSecondMortMonthlyPayment), -1d, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SecondMortInterestrate, indent + Language.MyLocalizedString(this, R.string.Interest_Rate), pSecondMortInterestRate + Language.MyLocalizedString(this, R.string._PT_) + months2nd + Language.MyLocalizedString(this, R.string._HYterm), "-1", -1d, false, "", "", kSection_Summary);
            updateRecordAtIndex(kRecord_SecondMortYears, indent + Language.MyLocalizedString(this, R.string.Term), (int) valueSecondMortYears + " " + Language.MyLocalizedString(this, R.string.Years), "-1", -1d, false, "", "", kSection_Summary);
            // The combined monthly payment adds the basic payment (including any financed
            // insurance) to the second-mortgage payment.
            updateRecordAtIndex(kRecord_TotalMonthlypayment, getString(R.string.Total_Monthly_Payment), "", roundToFormat.format(valueMonthlyPayment + valueSecondMortMonthlyPayment),-1d, false, "", "", kSection_Summary);

            valueTotalpayment += total2nd;
            // The second mortgage adds its whole repayment to the total and its repayment minus
            // principal to the interest.
            valueTotalinterestpaid += (total2nd - valueSecondMortLoanAmount);
            _basic = getString(R.string.__LBBasic_RB);
        }

        //Total payment
        updateRecordAtIndex(kRecord_Totalpayment, Language.MyLocalizedString(this, R.string.Total_Repayment), "", roundToFormat.format(valueTotalpayment), -1d, false, "", "", kSection_Summary);
        //Total interest paid
        updateRecordAtIndex(kRecord_Totalinterestpaid, Language.MyLocalizedString(this, R.string.Total_Interest_Paid), "", roundToFormat.format(valueTotalinterestpaid), -1d, false, "", "", kSection_Summary);


        // The stress test adds 3 percentage points to the basic rate over the same term and
        // divides the resulting payment by 60%. For example, a stressed payment of 18,000 gives a
        // minimum income of 30,000.
        double _InterestRate = valueInterestRate + 3d;
        double value_R = _InterestRate / 100d / 12d;
        double fRate = getInterestFactor(valueYears, value_R);
        double _StressMonthlyPayment = valueLoanAmount / fRate;
        double incomeRatio = 60d;
        String _MinimumIncomeString = roundToFormat.format(_StressMonthlyPayment / (incomeRatio/100));
        String _stresstestincome = roundToFormat.format(incomeRatio);

        //CAL stresstest - interest rate
        updateRecordAtIndex(kRecord_HeaderStresstest, Language.MyLocalizedString(this, R.string.Stress_Test), "", "-1", -1d, false, "", "", kSection_Stresstest);
        updateRecordAtIndex(kRecord_Stresstest_interestrate, Language.MyLocalizedString(this, R.string.Test_Interest_Rate) + " (" + pInterestRate + "%+3%)", _InterestRate + "%", "-1", -1d, false, "", "", kSection_Stresstest);
        updateRecordAtIndex(kRecord_Stresstest_income, Language.MyLocalizedString(this, R.string.Minimum_Income) + _basic, "", _MinimumIncomeString, -1d, false, Language.MyLocalizedString(this, R.string.Monthly_payment_can_not_exceed_income) + _stresstestincome + "%", "", kSection_Stresstest);

        //CAL other - spagreement
        updateRecordAtIndex(kRecord_HeaderOther, Language.MyLocalizedString(this, R.string.Miscellaneous_Expenses), "", "-1", -1d, false, "", "", kSection_Other);
        // Miscellaneous fees carry codes so they can be checked and persisted. The mortgage deed
        // is a fixed 7375, and the agency commission is 1% of the price. The mortgage insurance
        // row has a code but cannot be checked, so it is never part of the total.
        updateRecordAtIndex(kRecord_Spagreement, Language.MyLocalizedString(this, R.string.S_ANP_Agreement), "", roundToFormat.format(getSPAgreement(valuePrice)), -1d, true, "", "SPAGREEMENT", kSection_Other);
        //Assignment
        updateRecordAtIndex(kRecord_Assignment, Language.MyLocalizedString(this, R.string.Assignment_ST), "", roundToFormat.format(getAssignment(valuePrice)), -1d, true, "", "ASSIGNMENT", kSection_Other);
        //Mortgagedeed
        updateRecordAtIndex(kRecord_Mortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed_ST), "", roundToFormat.format(7375d), -1d, true, "", "MORTGAGEDEED", kSection_Other);
        //Agencycommission
        updateRecordAtIndex(kRecord_Agencycommission, Language.MyLocalizedString(this, R.string.Agency_Commission), "", roundToFormat.format(valuePrice * 0.01d), -1d, true, "", "AGENCYCOMMISSION", kSection_Other);
        //Mortgageinsurance
        updateRecordAtIndex(kRecord_Mortgageinsurance, Language.MyLocalizedString(this, R.string.Mortgage_Insurance), "", roundToFormat.format(valueMortgageInsurance), -1d, false, Language.MyLocalizedString(this, R.string._LBone_HYtime_payment_RB), "MORTGAGEINSURANCE", kSection_Other);
        //Expensesremark
        updateRecordAtIndex(kRecord_Expensesremark, "", "", "-1", -1d, false, Language.MyLocalizedString(this, R.string._STThe_exact_charges_to_be_determined_by_the_solicitors_DT), "", kSection_Other);


        //CAL
        updateRecordAtIndex(kRecord_HeaderReg, Language.MyLocalizedString(this, R.string.Registration_Fee), "", "-1", -1d, false, "", "", kSection_Reg);
        //Spreg
        updateRecordAtIndex(kRecord_Spreg, Language.MyLocalizedString(this, R.string.S_ANP_Reg), "", roundToFormat.format(210d), -1d, true, "", "SPREG", kSection_Reg);
        //Grantdeed
        updateRecordAtIndex(kRecord_Grantdeed, Language.MyLocalizedString(this, R.string.Title_Deed), "", roundToFormat.format(450d), 230d, true, "", "GRANTDEED", kSection_Reg);
        //Regmortgagedeed
        updateRecordAtIndex(kRecord_Regmortgagedeed, Language.MyLocalizedString(this, R.string.Mortgage_Deed), "", roundToFormat.format(210d), -1d, true, "", "REGMORTGAGEDEED", kSection_Reg);
        //Regfee
        updateRecordAtIndex(kRecord_Regfee, Language.MyLocalizedString(this, R.string.Reg_Fee), "", roundToFormat.format(300d), -1d, true, "", "REGFEE", kSection_Reg);
        //Landregister
        updateRecordAtIndex(kRecord_Landregister, Language.MyLocalizedString(this, R.string.Land_Register), "", roundToFormat.format(30d), -1d, true, "", "LANDREGISTER", kSection_Reg);


        //CAL
        updateRecordAtIndex(kRecord_HeaderStampduty, Language.MyLocalizedString(this, R.string.Stamp_Duty_NO), "", "-1", -1d, false, "", "", kSection_Stampduty);
        //Stampduty ( First )
        updateRecordAtIndex(kRecord_Stampduty, Language.MyLocalizedString(this, R.string.First_Property), "", roundToFormat.format(getStampDuty(valuePrice)), -1d, true, "", "STAMPDUTY", kSection_Stampduty);
        //Stampdutydsd ( Non Res )
        updateRecordAtIndex(kRecord_Stampdutydsd, Language.MyLocalizedString(this, R.string.Non_Res_Property), "", roundToFormat.format(getStampDutyDSD(valuePrice)), -1d, true, "", "STAMPDUTYDSD", kSection_Stampduty);

        //Stampdutydsd ( Second Res )
        updateRecordAtIndex(kRecord_Stampdutydsd_New, Language.MyLocalizedString(this, R.string.Second_Res_Property), "", roundToFormat.format(getStampDutyDSD_New(valuePrice)), -1d, true, "", "STAMPDUTYDSD_NEW", kSection_Stampduty);
        //Stampdutybsd ( Not HK )
        updateRecordAtIndex(kRecord_Stampdutybsd, Language.MyLocalizedString(this, R.string.Buyer_SQs_Stamp_Duty_LBBSD_RB), "", roundToFormat.format(getStampDutyBSD(valuePrice)), -1d, true, Language.MyLocalizedString(this, R.string._Not_HK_People), "STAMPDUTYBSD", kSection_Stampduty);

        //Total ( Initial Expenses )
        updateRecordAtIndex(kRecord_HeaderTotal, "", "", "-1", -1d, false, "", "", kSection_Total);
        // The total row has dValue -1, so updateMortRecordAmount leaves its text alone;
        // calTotalChecked writes it.
        updateRecordAtIndex(kRecord_Total, Language.MyLocalizedString(this, R.string.Initial_Expenses), "", "-1", -1d, false, "", "", kSection_Total);

        //Header SSD
        updateRecordAtIndex(kRecord_HeaderSSD, Language.MyLocalizedString(this, R.string.Special_Stamp_Duty_LBSSD_RD_NO), "", "-1", -1d, false, "", "", kSection_SSD);
        //Stampdutyssd6
        updateRecordAtIndex(kRecord_Stampdutyssd6, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_6_months_or_less), "", roundToFormat.format(getStampDutySSD6(valuePrice)), -1d, false, "", "", kSection_SSD);
        //Stampdutyssd12
        updateRecordAtIndex(kRecord_Stampdutyssd12, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_6_months_but_for_12_months_or_less), "", roundToFormat.format(getStampDutySSD12(valuePrice)), -1d, false, "", "", kSection_SSD);
        //Stampdutyssd36
        updateRecordAtIndex(kRecord_Stampdutyssd36, Language.MyLocalizedString(this, R.string.Property_has_been_held_for_more_than_12_months_but_for_24_months_or_less), "", roundToFormat.format(getStampDutySSD36(valuePrice)), -1d, false, "", "", kSection_SSD);
        //Stampdutyremark
        updateRecordAtIndex(kRecord_Stampdutyremark, "", "", "-1", -1d, false, Language.MyLocalizedString(this, R.string._NOThe_exact_stamp_duty_to_be_determined_by_the_government_DT), "", kSection_SSD);
        //Exrate
        updateRecordAtIndex(kRecord_Exrate, "", "", "-1", -1d, false, "", "", kSection_SSD);
        // Formatting must come before calTotalChecked, and the checked flags must be restored
        // before the total is summed. The first run ever writes the default selection; later runs
        // re-apply the stored codes.
        updateMortRecordAmount();

        if (!checkSavedAmountCheckedDone()) {
            resetSavedAmountChecked();
        } else {
            addSavedAmountChecked();
        }

        calTotalChecked();
    }

    /**
     * Prices above 6,000,000 use the new table. From 4,000,001 to 6,000,000 the new table applies
     * only at a loan-to-price ratio of 0.9 or more. Everything else uses the old table. For
     * example, price 5,000,000 with loan 4,500,000 (ratio exactly 0.9) uses the new one.
     */
    public double getMortgageInsurance(double price, double loanAmount, int years) {
        if (price > 6000000) {
            return getNewMortgageInsurance(price, loanAmount, years);
        } else if (price > 4000000) {
            if ((loanAmount/price) >= 0.9) {
                return getNewMortgageInsurance(price, loanAmount, years);
            } else {
                return getOldMortgageInsurance(price, loanAmount, years);
            }
        } else {
            return getOldMortgageInsurance(price, loanAmount, years);
        }
    }

    /**
     * Flat-rate bands alternate with bridging bands that charge 10% of the excess over the lower
     * bound, so the duty rises without a jump at each threshold. For example, 2,200,000 gives 100
     * + 20,000 = 20,100, and at 2,351,760 the bridge gives 35,276 against a flat 35,276.4. The
     * result is rounded up to a whole dollar.
     */
    public double getStampDuty(double price) {
        double duty = 0d;

        if (price<=2000000) {
            duty = 100d;
        } else if (price>2000000 && price<=2351760) {
            duty = 100d + (price-2000000)*0.1;
        } else if (price>2351760 && price<=3000000) {
            duty = price *0.015;
        } else if (price>3000000 && price<=3290320) {
            duty = 45000d + (price - 3000000)*0.1;
        } else if (price>3290320 && price<=4000000) {
            duty = price *0.0225;
        } else if (price>4000000 && price<=4428570) {
            duty = 90000d + (price - 4000000)*0.1;
        } else if (price>4428570 && price<=6000000) {
            duty = price *0.03;
        } else if (price>6000000 && price<=6720000) {
            duty = 180000d + (price - 6000000)*0.1;
        } else if (price>6720000 && price<=20000000) {
            duty = price *0.0375;
        } else if (price>20000000 && price<=21739120) {
            duty = 750000d + (price - 20000000)*0.1;
        } else if (price>21739120) {
            duty = price *0.0425;
        }

        return Math.ceil(duty);
    }

    /**
     * Same banding with 20% bridges. For example, 2,100,000 gives 20,000 + 30,000 = 50,000, and at
     * 2,176,470 the bridge gives 65,294 against a flat 3% of 65,294.1. The result is rounded up.
     */
    public double getStampDutyDSD(double price) {
        double duty = 0d;

        if (price<=2000000) {
            duty = price * 1.5 / 100d;
        } else if (price>2000000 && price<=2176470) {
            duty = (price - 2000000) * 20d / 100d + 30000d;
        } else if (price>2176470 && price<=3000000) {
            duty = price * 3d / 100d;
        } else if (price>3000000 && price<=3290330) {
            duty = (price - 3000000) * 20d / 100d + 90000d;
        } else if (price>3290330 && price<=4000000) {
            duty = price * 4.5 / 100d;
        } else if (price>4000000 && price<=4428580) {
            duty = (price - 4000000) * 20d / 100d + 180000d;
        } else if (price>4428580 && price<=6000000) {
            duty = price * 6d / 100d;
        } else if (price>6000000 && price<=6720000) {
            duty = (price - 6000000) * 20d / 100d + 360000d;
        } else if (price>6720000 && price<=20000000) {
            duty = price * 7.5 / 100d;
        } else if (price>20000000 && price<=21739130) {
            duty = (price - 20000000) * 20d / 100d + 1500000d;
        } else if (price>21739130) {
            duty = price * 8.5 / 100d;
        }

        return Math.ceil(duty);
    }

    /**
     * A flat 15% of the price, rounded up; for example, 5,000,000 gives 750,000.
     */
    public double getStampDutyDSD_New(double price) {
        double duty = 0d;
        duty = price * 15d / 100d;

        return Math.ceil(duty);
    }

    /**
     * A flat 15% of the price, rounded up, independent of the other stamp duty rows.
     */
    public double getStampDutyBSD(double price) {
        double duty = price * 15d / 100d;
        return Math.ceil(duty);
    }

    /**
     * The three SSD rows take 20%, 15% and 10% of the price, each rounded up; for example,
     * 4,000,000 gives 800,000, 600,000 and 400,000.
     */
    public double getStampDutySSD6(double price) {
        double duty = price * 20d / 100d;
        return Math.ceil(duty);
    }

    public double getStampDutySSD12(double price) {
        double duty = price * 15d / 100d;
        return Math.ceil(duty);
    }

    public double getStampDutySSD36(double price) {
        double duty = price * 10d / 100d;
        return Math.ceil(duty);
    }

    /**
     * True once resetSavedAmountChecked has written the defaults at least once.
     */
    public boolean checkSavedAmountCheckedDone() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", false);
    }

    /**
     * Only sets flags to true, on top of the all-false arrays from initRecord. Empty slots are
     * skipped, and codes that match no row (for example from another layout) are ignored. indexOf
     * compares with equals and takes the first matching row.
     */
    public void addSavedAmountChecked() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String mAmountCode = "";
        int pos = -1;
        for(int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            mAmountCode = mPrefs.getString(savedMortCalExDetailAmountCheckedPrefix + i, "");
            if (mAmountCode.length()>0) {
                pos = Arrays.asList(dCode).indexOf(mAmountCode);
                if (pos>=0) {
                    dChecked[pos] = true;
                }
            }
        }
    }

    /**
     * Marks the defaults as written, empties all 20 slots, then checks every checkable row except
     * the non-residential, second-residential and buyer's stamp duty rows. Their codes are stored
     * in row order from slot 0: eleven rows with the current layout. Everything goes in one apply
     * at the end.
     */
    public void resetSavedAmountChecked() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean(savedMortCalExDetailAmountCheckedPrefix + "Done", true);

        for(int i=0; i<savedMortCalExDetailAmountCheckedMaxIndex; i++) {
            mEditor.putString(savedMortCalExDetailAmountCheckedPrefix + i, "");
        }
        int myCounter = 0;
        for (int i=0; i<recordCount; i++) {
            // The mortgage insurance index is forced false here as well, although that row is not
            // checkable.
            if ((i==kRecord_Stampdutydsd) || (i==kRecord_Stampdutybsd) || (i==kRecord_Stampdutydsd_New) || (i==kRecord_Mortgageinsurance)) {
                dChecked[i] = false;
                continue;
            }
            if(dCanChecked[i]) {
                dChecked[i] = true;
                mEditor.putString(savedMortCalExDetailAmountCheckedPrefix + myCounter++, dCode[i]);
            }
        }
        mEditor.apply();
    }

    /**
     * Finds the slot holding this row's code. A newly checked code goes into the first empty slot,
     * and an unchecked code has its slot emptied. Nothing is written when the stored state already
     * matches. Clearing uses commit, which writes synchronously, while adding uses apply.
     */
    public void updateSavedAmountChecked(int i) {
        String mAmountCode = dCode[i];
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        int myCounter = -1;
        for(int j=0; j<savedMortCalExDetailAmountCheckedMaxIndex; j++) {
            String str = mPrefs.getString(savedMortCalExDetailAmountCheckedPrefix + j, "");
            if (str.equals(mAmountCode)) {
                myCounter = j;
                break;
            }
        }

        if (dChecked[i]) {
            if (myCounter==-1) {
                for(int j=0; j<savedMortCalExDetailAmountCheckedMaxIndex; j++) {
                    if (mPrefs.getString(savedMortCalExDetailAmountCheckedPrefix + j, "").length()==0) {
                        myCounter=j;
                        break;
                    }
                }

                mEditor.putString(savedMortCalExDetailAmountCheckedPrefix + myCounter, mAmountCode);
                mEditor.apply();
            }

        } else {
            if (myCounter!=-1) {
                mEditor.putString(savedMortCalExDetailAmountCheckedPrefix + myCounter, "");
                mEditor.commit();
            }
        }
    }

    /**
     * Stores the current showCNY flag under its own key.
     */
    public void saveShowCNY() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor mEditor = mPrefs.edit();
        mEditor.putBoolean(savedMortCalExDetailShowCNYPrefix, showCNY);
        mEditor.apply();
    }

    /**
     * Defaults to HK$ when nothing has been saved yet.
     */
    public boolean getShowCNY() {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        return mPrefs.getBoolean(savedMortCalExDetailShowCNYPrefix, false);
    }

    /**
     * Tiered fee: a base amount per band plus a per-10,000 charge above the band's lower bound.
     * For example, 800,000 gives 6,250 + 30 × 75 = 8,500. Prices at or below 500,000 are measured
     * from 250,000, so lower prices reduce the fee below 3,750. No rounding happens here; the
     * caller formats the result.
     */
    public double getAssignment(double price) {
        double l = 0d;

        if (price<=500000) {
            l = 3750 + (price - 250000) / 10000 * 100;
        } else if (price>500000 && price<=1000000) {
            l = 6250 + (price - 500000) / 10000 * 75;
        } else if (price>1000000 && price<=5000000) {
            l = 10000 + (price - 1000000) / 10000 * 50;
        } else if (price>5000000) {
            l = 30000 + (price - 5000000) / 10000 * 25;
        }

        return l;
    }

    // Sum of the monthly discount factors 1/x^1 .. 1/x^months
    public double getInterestFactor(double years, double valueRate) {
        // x is the monthly growth factor. fRate00 holds x to the power i+1 and each pass adds its
        // reciprocal. At a 0% rate every term is 1, so the factor equals the month count; years
        // 2.5 truncates to 24 months.
        double x = valueRate + 1d;
        double fRate = 0d;
        double fRate00 = x;
        int months = (int)years * 12;

        for (int i = 0; i < months; i++) {
            fRate = fRate + 1 / fRate00;
            fRate00 = fRate00 * x;
        }
        return fRate;
    }

    /**
     * The ratio is taken from the unclamped loan, so a loan below 1 still produces a ratio before
     * being set to 0. A ratio of 0.6 or less, or a term above 30 years, leaves the premium at 0.
     * For example, price 8,000,000 with loan 6,400,000 (0.8) over 25 years gives 0.023 × 6,400,000
     * = 147,200.
     */
    public double getNewMortgageInsurance(double value, double valueLoan, int n) {
        double insurance = 0d;
        double a = (valueLoan / value);
        if (valueLoan<1) {
            valueLoan = 0d;
        }
        if (a>0.6) {
            if (n<=10) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0132d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0207d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0299d;
                }
            } else if (n>=11 && n<=15) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0173d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0262d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0366d;
                }
            } else if (n>=16 && n<=20) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0213d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0308d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0431d;
                }
            } else if (n>=21 && n<=25) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.023d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0339d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0472d;
                }
            } else if (n>=26 && n<=30) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0247d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0351d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.05d;
                }
            }
        }

        return insurance;
    }

    /**
     * Same structure as the new table with lower rates. For example, a 0.8 ratio over 30 years
     * gives 0.0215 of the loan, and 0.9 over 10 years gives 0.026.
     */
    public double getOldMortgageInsurance(double value, double valueLoan, int n) {
        double insurance = 0d;
        double a = (valueLoan / value);

        if (valueLoan<1) {
            valueLoan = 0d;
        }

        if (a>0.6) {
            if (n<=10) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0115d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.018d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.026d;
                }
            } else if (n>=11 && n<=15) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.015d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0228d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0318d;
                }
            } else if (n>=16 && n<=20) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0185d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0268d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0375d;
                }
            } else if (n>=21 && n<=25) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.02d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0295d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.041d;
                }
            } else if (n>=26 && n<=30) {
                if (a>0.6 && a<=0.8) {
                    insurance = valueLoan * 0.0215d;
                } else if (a>0.8 && a<=0.85) {
                    insurance = valueLoan * 0.0305d;
                } else if (a>0.85) {
                    insurance = valueLoan * 0.0435d;
                }
            }
        }

        return insurance;
    }

    /**
     * A step fee by price band; for example, 3,000,000 gives 2,000. Any real price matches a band,
     * so the final 0 is reached only for NaN.
     */
    public double getSPAgreement(double price) {
        if (price<=500000) {
            return 1250d;
        } else if (price>500000 && price<=1000000) {
            return 1500d;
        } else if (price>1000000 && price<=2000000) {
            return 1750d;
        } else if (price>2000000 && price<=5000000) {
            return 2000d;
        } else if (price>5000000 && price<=10000000) {
            return 2500d;
        } else if (price>10000000) {
            return 3000d;
        }

        return 0d;
    }

    //Adapter
    class ListAdapter extends BaseAdapter {

        /**
         * Only checkable rows are enabled, so headers, remarks and fixed figures ignore clicks.
         */
        @Override
        public boolean isEnabled(int position) {
            return dCanChecked[position];
        }

        @Override
        public int getCount() {
            return recordCount;
        }

        @Override
        public Object getItem(int position) {
            return dCaption[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views keep the settings of their last row, so each branch sets visibility,
         * size, weight and colour again. A header row shows only its caption bar, or nothing if
         * the caption is empty. A record row shows its caption, remark, amount and checkbox as its
         * data allows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.mortcalexdetailitem, null);
                holder = new ViewHolder();
                holder.viewItem = view.findViewById(R.id.layoutItem);
                holder.viewItemIn = view.findViewById(R.id.layoutItemIn);
                holder.viewHeader = view.findViewById(R.id.tableRowHeader);
                holder.textHeader = (TextView) view.findViewById(R.id.textHeader);
                holder.viewRecord = view.findViewById(R.id.tableRowRecord);
                holder.textCaption = (TextView) view.findViewById(R.id.textCaption);
                holder.textAmount = (TextView) view.findViewById(R.id.textAmount);
                holder.textRemark = (TextView) view.findViewById(R.id.textRemark);
                holder.checkboxSelected = (CheckBox) view.findViewById(R.id.checkboxSelected);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            int section = sectionInPosition(position);
            if (isSectionHeader(section, position)) {
                if (dCaption[position].length() > 0) {
                    setHeader(holder.textHeader, dCaption[position], "");
                    holder.viewHeader.setVisibility(View.VISIBLE);
                } else {
                    holder.viewHeader.setVisibility(View.GONE);
                }
                holder.viewRecord.setVisibility(View.GONE);
            } else {
                if (dCaption[position].length() > 0) {
                    setCaption(holder.textCaption, dCaption[position], "");
                    // The total row gets a larger bold caption and a bold blue amount; all other
                    // rows are reset to the normal size and black.
                    if (position == kRecord_Total) {
                        holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        holder.textCaption.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.textCaption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        holder.textCaption.setTypeface(null, Typeface.NORMAL);
                    }
                    holder.textCaption.setVisibility(View.VISIBLE);
                } else {
                    holder.textCaption.setVisibility(View.GONE);
                }

                if (dRemark[position].length() > 0) {
                    setRemark(holder.textRemark, dRemark[position], "");
                    holder.textRemark.setVisibility(View.VISIBLE);
                } else {
                    holder.textRemark.setVisibility(View.GONE);
                }

                if (dAmount[position].length() > 0) {
                    setAmount(holder.textAmount, dAmount[position], "");
                    if (position == kRecord_Total) {
                        holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                        holder.textAmount.setTextColor(Color.rgb(0,122,255));
                        holder.textAmount.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.textAmount.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                        holder.textAmount.setTextColor(Color.rgb(0,0,0));
                        holder.textAmount.setTypeface(null, Typeface.NORMAL);
                    }

                    holder.textAmount.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the amount's space in the layout even when the text is
                    // empty.
                    holder.textAmount.setVisibility(View.INVISIBLE);
                }

                if (dCanChecked[position]) {
                    holder.checkboxSelected.setVisibility(View.VISIBLE);
                    holder.checkboxSelected.setChecked(dChecked[position]);
                } else {
                    holder.checkboxSelected.setVisibility(View.INVISIBLE);
                }

                holder.viewHeader.setVisibility(View.GONE);
                holder.viewRecord.setVisibility(View.VISIBLE);
            }

            // With a second mortgage, the two sub-headers get grey captions, both monthly payment
            // rows get the highlight colour and the combined payment gets a pale yellow
            // background. Without one, only the basic monthly payment is highlighted.
            if (pHasSecondMort) {
                if (position == kRecord_SubHeaderBasicMortgage || position == kRecord_SubHeaderSecondMortgage) {
                    holder.textCaption.setTextColor(Color.rgb(150,150,150));
                } else {
                    holder.textCaption.setTextColor(Color.BLACK);
                }
                if (position == kRecord_Monthlypayment || position == kRecord_SecondMortMonthlyPayment) {
                    holder.viewItem.setBackgroundColor(ContextCompat.getColor(MortCalExDetail.this, R.color.mortCalExDetailHighLightColor));
                } else if (position == kRecord_TotalMonthlypayment) {
                    holder.viewItem.setBackgroundColor(Color.rgb(255,255,180));
                } else {
                    holder.viewItem.setBackgroundColor(Color.WHITE);
                }
            } else {
                if (position == kRecord_Monthlypayment) {
                    holder.viewItem.setBackgroundColor(ContextCompat.getColor(MortCalExDetail.this, R.color.mortCalExDetailHighLightColor));
                } else {
                    holder.viewItem.setBackgroundColor(Color.WHITE);
                }
            }

            // With insurance cancelled, the three insurance-related rows keep their positions but
            // hide their record views. This mirrors the skip in exportToText.
            if (pIsCancleInsurance) {
                if (position == kRecord_MonthlyInsurance || position == kRecord_LoanMonthlypayment || position==kRecord_Mortgageinsurance) {
                    holder.viewRecord.setVisibility(View.GONE);
                }
            }

            return view;
        }

    }
}
