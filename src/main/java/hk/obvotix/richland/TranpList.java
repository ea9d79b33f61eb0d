/*
 * Shows paged search results as a list, using the search choices passed in by the Intent that
 * started it. onChangeLocale resets the lists and starts InitTask, which builds the query and
 * downloads the first page in the background; onPostExecute then installs a ListAdapter that
 * fetches each further page through downloadXML and appendRecord. downloadXML writes one page into
 * the d* arrays and lastCount, and appendRecord moves that page into the m* lists and advances
 * recordStart, so each download must be followed by appendRecord before the next one. A tap on a
 * row opens TranpDetail with that row's ref.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranpList extends ABListActivity {
	
    /**
     * Set in onChangeLocale before InitTask starts; InitTask and downloadXML read it for the
     * inflater service and the locale.
     */
    private Activity activity;
    private LayoutInflater inflater = null;
   
    /**
     * Spinner positions sent by TranpSearcher, or -1 when the extra is missing; createQueryString
     * turns them into query parameters.
     */
    private int searchInfoDistrict;
    private int searchInfoLstype;
    private String searchInfoBuilding;
    /**
     * Built once per InitTask run and appended to every page URL, including pages the adapter
     * fetches later.
     */
    private String queryString;
    
    /**
     * Parallel lists: index i in each belongs to the same record, and list position i maps
     * straight into them. They grow through appendRecord and are cleared in onChangeLocale.
     */
    ArrayList<String> mRef = new ArrayList<String>();
    ArrayList<String> mIdate = new ArrayList<String>();
    ArrayList<String> mDistrict = new ArrayList<String>();
    ArrayList<String> mAddress = new ArrayList<String>();
    ArrayList<String> mDesc = new ArrayList<String>();
    
    /**
     * One downloaded page, sized to the number of results; index i in each array is the same
     * record, and a child element that is missing stays null.
     */
    private String[] dRef;
    private String[] dIdate;
    private String[] dDistrict;
    private String[] dAddress;
    private String[] dDesc;
    
    /**
     * Offset of the next page to request; only appendRecord advances it, by the size of the page
     * just copied.
     */
    int recordStart = 0;
    /**
     * Page size; a page of exactly this many results means more may follow.
     */
    final int recordCount = 20;
    /**
     * Number of results on the last download, set to 0 before each download and on failure;
     * appendRecord, appendCachedData and the loading row all read it.
     */
    int lastCount = 0;
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    }
	
	public void onChangeLocale() {
		super.onChangeLocale();
		
		setContentView(R.layout.tranplist);
		
		TopBar.add(this, "TranpList", Language.MyLocalizedString(this, R.string.Search_Results));
		
		// With no extras the search fields keep their earlier values.
		Bundle bundle = getIntent().getExtras();
		if (null != bundle) {
			searchInfoDistrict = bundle.getInt("district", -1);
			searchInfoLstype = bundle.getInt("lstype", -1);
			searchInfoBuilding = bundle.getString("building");
		}
		
		activity = this;
		
		// A rebuild in a new language loads the results again from the first record.
		mRef.clear();
		mIdate.clear();
		mDistrict.clear();
		mAddress.clear();
		mDesc.clear();
		recordStart = 0;
		initTask = new InitTask();
		initTask.execute(this);
	}
    
    /**
     * searchInfoBuilding must be non-null here; TranpSearcher.search always supplies it, possibly
     * as an empty string.
     */
    public void createQueryString() {
		queryString = "";
		
		// Only positions 0 and 1 add a district; any other value, such as the -1 default, leaves
		// the district out.
		switch (searchInfoDistrict) {
		case 0:
			queryString += "&district=NTP";
			break;
		case 1:
			queryString += "&district=NFL";
			break;
		}
		// Position 0 and the -1 default add no type, so the search covers all types.
		switch (searchInfoLstype) {
		case 1:
			queryString += "&lstype=L";
			break;
		case 2:
			queryString += "&lstype=S";
			break;
		}
		// The building text is URL-encoded so spaces and non-ASCII characters survive the query
		// string.
		if (searchInfoBuilding.length() > 0) {
			try {
				queryString += "&bldg=" + URLEncoder.encode(searchInfoBuilding, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}
	
	InitTask initTask;
	
    public void onDestroy() {
    	setListAdapter(null); // prevent activity from leaking
    	super.onDestroy();
    }
    
	/**
	 * Fetches the page at offset start with up to count results and parses it into the d* arrays;
	 * it returns true only if the whole page was fetched and parsed.
	 */
	public boolean downloadXML(int start, int count) {
		NodeList recordsList;
		Document doc;
		
		boolean result = false;
		
		lastCount = 0;
		
		try {
			URL url;
			
			// The English locale uses its own endpoint; every other locale passes its language
			// code to a shared endpoint.
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				url =  new URL("https://feeds.listings.example/agent/rss/tranp_search_en.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + "&format=s" + queryString + "&start=" + start + "&count=" + count);
			} else {
				url =  new URL("https://feeds.listings.example/agent/rss/tranp_search.php?lang=" + Language.getLang(activity) + "&os=android2&agtcode=" + getResources().getString(R.string.app_agtcode) + "&format=s" + queryString + "&start=" + start + "&count=" + count);
			}
			
		DocumentBuilder parser = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		try (InputStream stream = url.openStream()) {
			doc = parser.parse(new InputSource(stream));
		}
		// Merges adjacent text nodes so getTextContent returns each field whole.
		doc.getDocumentElement().normalize();
		
		// Each result element becomes one record at index i, in document order.
		recordsList = doc.getElementsByTagName("result");
		int size = recordsList.getLength();
		lastCount = size;
		
		dRef = new String[size];
		dIdate = new String[size]; 
		dDistrict = new String[size];
		dAddress = new String[size];
		dDesc = new String[size];
		
		for (int i = 0; i < size; i++) {
			Node nd = recordsList.item(i);
			NodeList childs = nd.getChildNodes();
			
			// Child names are matched case-insensitively; other children are skipped, and a field
			// repeated in one record keeps its last value.
			for (int j = 0; j < childs.getLength(); j++){
				Node n = childs.item(j);
				String k = n.getNodeName();
				
				if (k.equalsIgnoreCase("ref")) {
					dRef[i] = n.getTextContent().trim();
				} else if (k.equalsIgnoreCase("idate")) {
					dIdate[i] = n.getTextContent().trim();
				} else if (k.equalsIgnoreCase("district")) {
					dDistrict[i] = n.getTextContent().trim();
				} else if (k.equalsIgnoreCase("address")) {
					dAddress[i] = n.getTextContent().trim();
				} else if (k.equalsIgnoreCase("desc")) {
					dDesc[i] = n.getTextContent().trim();
				}
			}
		}
		result = true;
		
		} catch (Exception e) {
			// A half-parsed page is dropped, not shown.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}
		
		return result;
	}
	
	/**
	 * Holds a row's child views as its tag, so a recycled row skips findViewById.
	 */
	public static class ViewHolder {
		TextView textIdate;
		TextView textAddress;
		TextView textDesc;
	}
	
	/**
	 * The wrapped ArrayAdapter holds only position numbers; each row's text is read from the m*
	 * lists at that position.
	 */
	class ListAdapter extends EndlessAdapter {
		ListAdapter(ArrayList<Integer> list) {
			super(new ArrayAdapter<Integer>(TranpList.this, R.layout.tranplistitem, R.id.textAddress, list));
		}
		
		@Override
		protected View getPendingView(ViewGroup parent) {
			View row = getLayoutInflater().inflate(R.layout.tranplistitem, parent, false);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			
			// The loading row is shown only after a full page; for example a last page of 7
			// results gives lastCount 7, not 20, and the row stays hidden.
			if (lastCount == recordCount) {
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			}
			
			return(row);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions at or past the wrapped count are the pending row, which the superclass
			// supplies.
			if (position < getWrappedAdapter().getCount()) { // and it's not pending view
				View view = convertView;
				ViewHolder viewHolder;
				
				if (view == null) {
					// inflater is set in InitTask.doInBackground, which runs before this adapter
					// exists.
					view = inflater.inflate(R.layout.tranplistitem, parent, false);
					
					viewHolder = new ViewHolder();
					viewHolder.textIdate = (TextView) view.findViewById(R.id.textIdate);
					viewHolder.textAddress = (TextView) view.findViewById(R.id.textAddress);
					viewHolder.textDesc = (TextView) view.findViewById(R.id.textDesc);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) view.getTag();
				}
				
				viewHolder.textIdate.setText(mIdate.get(position));
				viewHolder.textAddress.setText(mAddress.get(position));
				viewHolder.textDesc.setText(mDesc.get(position));
				
				return(view);
			}
			
			return(super.getView(position, convertView, parent));
		}
		
		@Override
    	protected boolean cacheInBackground() {
        	// Requests the page starting at recordStart; the boolean result is not used, because
        	// lastCount already reflects success.
        	downloadXML(recordStart, recordCount);
			
			// An empty or failed page returns false, which tells the adapter to stop asking for
			// more.
			return lastCount > 0;
    	}
    	
    	@Override
    	protected void appendCachedData(){
    		// A rebuild in a new language hides the list until its own first page comes: a page
    		// of the old list that arrives meanwhile is dropped.
    		if (lastCount > 0 && findViewById(android.R.id.list).getVisibility() == View.VISIBLE) {
    	        @SuppressWarnings("unchecked")
				ArrayAdapter<Integer> adapter = (ArrayAdapter<Integer>) getWrappedAdapter();
    	        appendRecord();
    	    	// New positions continue from the current count; for example 20 rows plus a page
    	    	// of 20 add positions 20 to 39.
    	    	int currentIndex = adapter.getCount();
    	    	for (int i = 0; i < lastCount; i++) {
    	    		adapter.add(currentIndex+i);
    	    	}
    		}
    	}
	}
	
	/**
	 * Loads the first page off the UI thread; the result string is "XMLERROR" on failure and
	 * "COMPLETE" otherwise.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String> {

		@Override
	    protected String doInBackground(Context... params) {
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    	createQueryString();
	    	
	    	// createQueryString must run first, because downloadXML appends queryString to the
	    	// URL.
	    	if (!downloadXML(recordStart, recordCount)) {
	    		return "XMLERROR";
	    	}
	        
	        return "COMPLETE";
	    }
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	    }
	    
	    @Override
	    protected void onProgressUpdate(Integer... values) {
	        super.onProgressUpdate(values);
	    }
	    
	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
	        
	        if (result.equals("XMLERROR")) {
	        	Dialog.connectionFailed(activity);
			}
	        
	        // Both failure and success hide the loading view; after a failure lastCount is 0, so
	        // the no-records view also shows.
	        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			if (lastCount == 0) {
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				final ListView listView = (ListView) findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				
				ArrayList<Integer> list = new ArrayList<Integer>();
				// Inside this branch lastCount is positive, so the first page is always copied and
				// its positions 0 to lastCount-1 are listed.
				if (lastCount > 0) {
					appendRecord();
					for (int i = 0; i < lastCount; i++) {
						list.add(i);
					}
				}
				setListAdapter(new ListAdapter(list));
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Taps on the pending row fall past the loaded records and are ignored.
						if (position < mRef.size()) {
							Intent intent = new Intent(TranpList.this, TranpDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString("ref", mRef.get(position));
							intent.putExtras(bundle);
							startActivity(intent);
						}
					}
				});
			}
		}
	}
	
	/**
	 * Copies the page held in the d* arrays into the m* lists and must follow a download; missing
	 * fields get "" for ref and district and "--" for fields shown on screen.
	 */
	public void appendRecord() {
		for (int i = 0; i < lastCount; i++) {
			if (dRef[i] != null) {
				mRef.add(dRef[i]);
			} else {
				mRef.add("");
			}
			if (dIdate[i] != null) {
				mIdate.add(dIdate[i]);
			} else {
				mIdate.add("--");
			}
			if (dDistrict[i] != null) {
				mDistrict.add(dDistrict[i]);
			} else {
				mDistrict.add("");
			}
			if (dAddress[i] != null) {
				mAddress.add(dAddress[i]);
			} else {
				mAddress.add("--");
			}
			if (dDesc[i] != null) {
				mDesc.add(dDesc[i]);
			} else {
				mDesc.add("--");
			}
		}
		
		// For example two full pages move recordStart from 0 to 20 to 40, the offset of the next
		// request.
		recordStart += lastCount;
		
		// Dropping the page arrays frees them until the next download creates fresh ones.
		dRef = null;
		dIdate = null;
		dDistrict = null;
		dAddress = null;
		dDesc = null;
	}
}
