/*
 * Inserts the shared top bar layout as the first child of an activity's layoutMain, then sets its
 * title and back action. It also shows extra toolbar widgets chosen by the page string. When
 * layoutMain is absent nothing is added and none of the toolbar lookups run.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TopBar {
	public static void add(final Activity activity, final String page, final String title) {
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.layoutMain);
		if (viewGroup != null) {
			LayoutInflater l = LayoutInflater.from(activity);
			ViewGroup top = (ViewGroup) l.inflate(R.layout.topbar, null);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			top.setLayoutParams(params);
			// The toolbar ids are looked up through the activity only after this insertion, so the
			// lookups below depend on it.
			viewGroup.addView(top, 0);

			ImageView btn = (ImageView) activity.findViewById(R.id.toolbar_backbtn);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This page gets a synthetic back key-down through dispatchKeyEvent, so the
					// activity's own key handling sees it; every other page calls onBackPressed
					// directly.
					if (page.equals("MortCalExMore")) {
						activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
					}else {
						activity.onBackPressed();
					}
				}
			});

			TextView t = (TextView) activity.findViewById(R.id.toolbar_title);
			t.setText(title);

			if (page.equals("PropDetail")) {
				btn = (ImageView) activity.findViewById(R.id.toolbar_sharebtn);
				btn.setVisibility(View.VISIBLE);
			}

			// On the search page, the search field layout takes the place of the title.
			if (page.equals("SearchActivity")) {
				LinearLayout ll = (LinearLayout) activity.findViewById(R.id.layoutSearch);
				ll.setVisibility(View.VISIBLE);
				t.setVisibility(View.GONE);
			}
			
			if (page.equals("MortCalEx")) {
				Button bt = (Button) activity.findViewById(R.id.toolbar_mortMore);
				bt.setVisibility(View.VISIBLE);
			}

			if (page.equals("TranDetail")) {
			}
			
			if (page.equals("BranchDetail")) {
			}

			if (page.equals("MortCalExDetail")) {
				Button bt = (Button) activity.findViewById(R.id.toolbar_mortMore);
				bt.setVisibility(View.VISIBLE);
			}
		}
	}
}
