package hk.obvotix.richland;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A screen whose layout holds a @android:id/list ListView.
 */
public class ABListActivity extends ABActivity {

	public void setListAdapter(ListAdapter adapter) {
		ListView list = (ListView) findViewById(android.R.id.list);
		// Screens clear the adapter in onDestroy, which may come before the layout was built.
		if (list != null) list.setAdapter(adapter);
	}
}
