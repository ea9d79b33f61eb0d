/*
 * Shows a panel that spells out an entered amount in words, but only while the soft keyboard seems
 * to be open and a caller has turned the feature on. onMeasure compares the height it is given
 * with the screen height to guess whether the keyboard is up, and then calls setWordAmount or
 * hideWordAmount. showWordAmount reads and parses a field, renders the words and turns the feature
 * on. disableWordAmount turns it off. Tapping the panel switches between Chinese and English
 * wording and renders lastAmount again.
 */
package hk.obvotix.richland;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public class MortCalExLayout extends LinearLayout {
    private View viewWordAmount;
    private TextView textWordAmount;
    EditText editAmount;
    /**
     * Last rendered amount, kept so the language toggle can render the words again without parsing
     * the field.
     */
    private double lastAmount;
    /**
     * Tracks the panel's current visibility so setWordAmount and hideWordAmount only change the
     * view when the state really changes.
     */
    private boolean wordAmountShown;
    private boolean keyboardShown;
    /**
     * Set by showWordAmount and cleared by disableWordAmount; the panel can only appear while this
     * is true.
     */
    private boolean isWordAmount;
    private boolean isChiWordAmount;
    private int height;
    private float density;
    private Context contextThis;

    public MortCalExLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mortcalex, this);

        // Full screen height in pixels, used as the baseline for guessing whether the keyboard is
        // open.
        height = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;

        this.contextThis = context;

        viewWordAmount = findViewById(R.id.layoutWordAmount);
        textWordAmount = (TextView) findViewById(R.id.textWordAmount);

        // Tapping the word amount toggles between Chinese and English wording
        viewWordAmount.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                isChiWordAmount = !isChiWordAmount;
                updateWordAmount(lastAmount);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A large drop in available height (in dp) means the soft keyboard is shown
        float diff = (height - newHeight) / density;
        // Runs on every measure pass. Example: screen 1920 px, density 3, measured 1000 px gives
        // 920 / 3 ≈ 306.7 dp, which is over 250, so the keyboard counts as shown.
        if (diff > 250) {
            onKeyboardShow();
        } else {
            onKeyboardHidden();
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void onKeyboardShow() {
        keyboardShown = true;
        setWordAmount();
    }

    public void onKeyboardHidden() {
        keyboardShown = false;
        hideWordAmount();
    }

    public void showWordAmount(EditText editAmount) {
        isWordAmount = true;
        this.editAmount = editAmount;

        double amount = 0;
        try {
            // Commas are stripped so "1,200,000" parses; text that is not a number leaves the
            // amount at 0.
            amount = Double.parseDouble(editAmount.getText().toString().replaceAll(",", ""));
        } catch (NumberFormatException nfe) {
        }

        updateWordAmount(amount);
        // The panel only becomes visible here if the keyboard was already detected; otherwise a
        // later onMeasure shows it.
        setWordAmount();
    }

    public void setWordAmount() {
        if (keyboardShown && isWordAmount && !wordAmountShown) {
            wordAmountShown = true;
            viewWordAmount.setVisibility(View.VISIBLE);
        }
    }

    public void hideWordAmount() {
        if (wordAmountShown) {
            wordAmountShown = false;
            viewWordAmount.setVisibility(View.GONE);
        }
    }

    public void disableWordAmount() {
        isWordAmount = false;
        hideWordAmount();
    }

    public void updateWordAmount(double amount) {
        this.lastAmount = amount;

        String desc;
        if (isChiWordAmount) {
            // The second argument is true only when the app locale equals Locale.CHINA.
            desc = NumberToChiWord.convert(amount, Language.getLocale(contextThis).equals(Locale.CHINA));
        } else {
            desc = NumberToEngWord.convert(amount);
        }

        textWordAmount.setText(desc);
    }
}
