package hk.obvotix.richland;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * The segmented control used in layouts: a RadioGroup whose look comes from its buttons' styles.
 */
public class SegmentedRadioGroupColor extends RadioGroup {

	public SegmentedRadioGroupColor(Context context) {
		super(context);
	}

	public SegmentedRadioGroupColor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
