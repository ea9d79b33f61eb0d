package hk.obvotix.richland;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a list adapter and adds a pending row at the end while more rows may come. Showing the
 * pending row loads the next page: cacheInBackground runs on a background thread, then
 * appendCachedData on the UI thread adds the rows. Paging stops once cacheInBackground returns
 * false.
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private final ListAdapter wrapped;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean keepOnAppending = true;
	private View pendingView;

	public EndlessAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	protected abstract View getPendingView(ViewGroup parent);

	protected abstract boolean cacheInBackground();

	protected abstract void appendCachedData();

	protected ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	/**
	 * The pending row is never recycled, so a data row never gets it as its convertView.
	 */
	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) return wrapped.getView(position, convertView, parent);

		if (pendingView == null) {
			pendingView = getPendingView(parent);
			// Queued behind the screens' own loads (AsyncTask's serial executor), so two loads
			// never fill the same arrays at once.
			AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
				@Override
				public void run() {
					final boolean more = cacheInBackground();
					handler.post(new Runnable() {
						@Override
						public void run() {
							keepOnAppending = more;
							pendingView = null;
							appendCachedData();
							notifyDataSetChanged();
						}
					});
				}
			});
		}
		return pendingView;
	}
}
