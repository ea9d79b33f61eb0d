/*
 * Builds an options list with two rows. The first row is a checkbox for showing China Yuan values,
 * with the exchange rate as its remark; the second opens a loan-to-value ratio web page. The rows
 * come from four parallel arrays indexed by SHOWCNY_ROW and LTVR_ROW, and ListAdapter draws them.
 * The click listener flips the checkbox and selectedItem. Pressing back returns the CNY choice to
 * the caller under "showcny" with RESULT_OK.
 */
package hk.obvotix.richland;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

public class MortCalExMore extends ABListActivity {
    private String[] titleItem;
    private String[] remarkItem;
    /**
     * checkedItem marks rows that act as checkboxes and selectedItem holds their checked state;
     * both match titleItem in length and use the row constants as indexes.
     */
    private boolean[] checkedItem;
    private boolean[] selectedItem;
    String pExrateCNY;
    String pUpdateTimeCNY;
    boolean pShowCNY;
    private final int SHOWCNY_ROW = 0;
    private final int LTVR_ROW = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The layout, the title and all row data are built here rather than in onCreate, so every text
     * comes from the current language.
     */
    @Override
    public void onChangeLocale() {
        super.onChangeLocale();

        setContentView(R.layout.mortcalexmore);
        TopBar.add(this, "MortCalExMore", Language.MyLocalizedString(this, R.string.More_DT_DT_DT));

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            pShowCNY = bundle.getBoolean("showcny");
            pExrateCNY = bundle.getString("exrateCNY");
            pUpdateTimeCNY = bundle.getString("updateTimeCNY");
        }
        // Missing extras become empty strings so the length check below and the concatenation
        // never see null.
        if (pExrateCNY == null) pExrateCNY = "";
        if (pUpdateTimeCNY == null) pUpdateTimeCNY = "";

        titleItem = new String[2];
        remarkItem = new String[2];
        checkedItem = new boolean[2];
        selectedItem = new boolean[2];

        titleItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Monthly_Payment__HY__Show_China_Yuan);
        // With an update time, the remark reads "HK$ 1 = ¥ " plus the rate and the time in
        // brackets. Without one, a no-connection message is shown whatever the rate is.
        if (pUpdateTimeCNY.length() != 0) {
            remarkItem[SHOWCNY_ROW] = "HK$ 1 = \u00A5 " + pExrateCNY + " (" + pUpdateTimeCNY + ")";
        } else {
            remarkItem[SHOWCNY_ROW] = Language.MyLocalizedString(this, R.string.Can_SQt_connect_to_the_internet_CM_please_check_the_network_settings_DT);
        }
        checkedItem[SHOWCNY_ROW] = true;
        // The checkbox starts in the state the caller passed in.
        selectedItem[SHOWCNY_ROW] = pShowCNY;


        titleItem[LTVR_ROW] = Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio);
        remarkItem[LTVR_ROW] = "";
        checkedItem[LTVR_ROW] = false;
        selectedItem[LTVR_ROW] = false;

        setListAdapter(new ListAdapter());

        ListView list = (ListView) findViewById(android.R.id.list);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores clicks on positions past the row arrays.
                if (position >= titleItem.length) return;

                if (checkedItem[position]) {
                    // Flips the checkbox on the clicked row through the holder that getView
                    // stored, and records the new state so getView redraws it the same way and
                    // back() can return it.
                    ViewHolder holder = (ViewHolder) view.getTag();
                    boolean state = !holder.checkboxSelected.isChecked();
                    holder.checkboxSelected.setChecked(state);
                    selectedItem[position] = state;
                } else if (position == LTVR_ROW) {
                    showLTVR();
                }
            }
        });
    }

    public void showLTVR() {
        Intent intent = new Intent(this, WebViewer.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", Language.MyLocalizedString(this, R.string.Loan_To_Value_Ratio));
        // The page address carries the app's current language code.
        bundle.putString("link", "https://app.listings.example/rss/ltvr.php?lang=" + Language.getLang(this));
        bundle.putInt("pagewidth", 320);
        bundle.putBoolean("zoomSupport", false);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled here so the caller always receives the current selection before
        // the screen closes.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void back() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Only the CNY row's selection is returned; the other row has no state to report.
        bundle.putBoolean("showcny", selectedItem[SHOWCNY_ROW]);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    public void onDestroy() {
        // Detaches the adapter before the base class tears the screen down.
        setListAdapter(null);
        super.onDestroy();
    }


    /**
     * Supplies one row per titleItem entry and reads the title, remark, checkbox mode and state
     * from the parallel arrays.
     */
    class ListAdapter extends BaseAdapter {

        public int getCount() {
            return titleItem.length;
        }

        public Object getItem(int position) {
            return titleItem[position];
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row view is inflated and given a holder only when none is offered for reuse;
            // reused views bring their holder as the tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.mortcalexmoreitem, parent, false);

                holder = new ViewHolder();
                holder.textTitle = (TextView) convertView.findViewById(R.id.textTitle);
                holder.textRemark = (TextView) convertView.findViewById(R.id.textRemark);
                holder.imageArrowDisclosure = convertView.findViewById(R.id.imageArrowDisclosure);
                holder.checkboxSelected = (CheckBox) convertView.findViewById(R.id.checkboxSelected);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textTitle.setText(titleItem[position]);
            Utils.adjustTextSizeToFit(holder.textTitle, 260, 18, titleItem[position]);
            // Empty remarks are hidden explicitly, because a reused view may still show another
            // row's remark.
            if (remarkItem[position].length() == 0) {
                holder.textRemark.setVisibility(View.GONE);
            } else {
                holder.textRemark.setText(remarkItem[position]);
                Utils.adjustTextSizeToFit(holder.textRemark, 260, 15, remarkItem[position]);
                holder.textRemark.setVisibility(View.VISIBLE);
            }

            // Checkable rows show a checkbox, the others a disclosure arrow
            if (checkedItem[position]) {
                holder.imageArrowDisclosure.setVisibility(View.GONE);
                holder.checkboxSelected.setVisibility(View.VISIBLE);
            } else {
                holder.imageArrowDisclosure.setVisibility(View.VISIBLE);
                holder.checkboxSelected.setVisibility(View.GONE);
            }
            // The checked state is reapplied on every bind so recycled checkboxes don't keep
            // another row's state.
            holder.checkboxSelected.setChecked(selectedItem[position]);

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView and the click listener don't look them up again.
     */
    public static class ViewHolder {
        TextView textTitle;
        TextView textRemark;
        View imageArrowDisclosure;
        CheckBox checkboxSelected;
    }
}
