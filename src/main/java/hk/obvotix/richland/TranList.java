/*
 * Shows the paged results of a transaction search. onChangeLocale reads the filters from the
 * starting Intent, clears the nine display lists and starts InitTask. InitTask builds queryString,
 * fetches the first page of up to 20 records as XML and then, on the UI thread, appends that page
 * and installs ListAdapter. Each fetch goes through downloadXML, which fills the d arrays and
 * lastCount; appendRecord must follow it to copy them into the m lists and advance recordStart.
 * Later pages come in through the adapter's cacheInBackground and appendCachedData, and tapping a
 * row opens TranpDetail with that row's ref and year.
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranList extends ABListActivity  {
	/**
	 * Loads the first page; a new one is started on every onChangeLocale.
	 */
	InitTask initTask;
	private Activity activity;
	/**
	 * Set in InitTask.doInBackground; getView relies on it, and the adapter only exists after that
	 * task has finished.
	 */
	private LayoutInflater inflater=null;
	
	/**
	 * Filters taken from the Intent extras; createQueryString turns them into queryString, which
	 * every page request reuses.
	 */
	private int searchInfoDistrict;
	private int searchInfoUsage;
	private String searchInfoBuilding;
	private int searchInfoArea;
	private String searchInfoYear;
	private String searchInfoMonth;
	private String queryString;
	
	/**
	 * Nine parallel lists of display text: appendRecord adds one entry to each per record, so one
	 * position indexes the same record in all of them and the same row in the list.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mYear = new ArrayList<String>();
	ArrayList<String> mInput = new ArrayList<String>();
	ArrayList<String> mDistrict = new ArrayList<String>();
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mBlock_no = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	
	/**
	 * One page of parsed values, index i for the i-th result element, filled by downloadXML and
	 * released by appendRecord; a null slot means that result had no such child.
	 */
	private String dRef[];
	private String dYear[];
	private String dInput[];
	private String dDistrict[];
	private String dAddress[];
	private String dGross[];
	private String dFloor[];
	private String dBlock_no[];
	private String dPrice[];
	
	/**
	 * Offset sent as start on the next request; it grows by each appended page, e.g. 0, then 20
	 * after a full first page.
	 */
	int recordStart = 0;
	/**
	 * Page size sent as count on every request.
	 */
	final int recordCount = 20;
	/**
	 * Number of records in the latest download, 0 when it failed or came back empty;
	 * getPendingView, cacheInBackground, appendCachedData and onPostExecute all branch on it.
	 */
	int lastCount = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onChangeLocale() {
    	super.onChangeLocale();
    	
    	setContentView(R.layout.tranlist);
    	
    	TopBar.add(this, "TranList", Language.MyLocalizedString(this, R.string.Search_Results));
    	
    	Bundle extras = getIntent().getExtras(); 
    	if (extras != null) {
            // Missing keys fall back to 0 or an empty string; building has no default, and search
            // always puts it, possibly empty.
            searchInfoDistrict = extras.getInt("district", 0);
            searchInfoUsage = extras.getInt("usage", 0);
            searchInfoBuilding = extras.getString("building");
            searchInfoArea = extras.getInt("area", 0);
            searchInfoYear = extras.getString("year", "");
            searchInfoMonth = extras.getString("month", "");
        }
    	
        activity = this;
        // A rebuild in a new language loads the results again from the first record.
        mRef.clear();
        mYear.clear();
        mInput.clear();
        mDistrict.clear();
        mAddress.clear();
        mFloor.clear();
        mBlock_no.clear();
        mGross.clear();
        mPrice.clear();
        recordStart = 0;
        // execute runs doInBackground off the UI thread, then onPostExecute back on it.
        initTask = new InitTask();
        initTask.execute(this);
    }
    
    /**
     * Rebuilds queryString from the filters as a chain of &key=value pairs that downloadXML
     * appends to its fixed parameters; a filter at its open value adds nothing. With district 0,
     * usage 0 and every other filter left open, the result is &district=NTP&usage=R.
     */
    public void createQueryString() {
        queryString = "";
        
        //District
        switch(searchInfoDistrict) {
	        case -1:
	        	//All, Don't do anything.
	        	break;
	        case 0:
	        	queryString = queryString + "&district=NTP";
	        	break;
	        case 1:
	        	queryString = queryString + "&district=NFL";
	        	break;
        }
        
        //Usage
        if (searchInfoUsage == 0) {
        	queryString = queryString + "&usage=R";
        } else if (searchInfoUsage == 1) {
        	queryString = queryString + "&usage=P";
        }
        
        //Building - exception handling is required
        if (searchInfoBuilding.length() > 0) {
        	try {
	        	String encoded_building = URLEncoder.encode(searchInfoBuilding,"UTF-8");
	        	queryString = queryString + "&bldg=" + encoded_building;
        	} catch (UnsupportedEncodingException e) {
        		e.printStackTrace();
        	}
        }
        
        //Area
        switch(searchInfoArea) {
	        case 0:
	        	//All, Don't do anything.
	        	break;        
	        case 1:
	        	queryString = queryString + "&area1=1&area2=500";
	        	break;
	        case 2:
	        	queryString = queryString + "&area1=500&area2=600";
	        	break;
	        case 3:
	        	queryString = queryString + "&area1=600&area2=800";
	        	break; 
	        case 4:
	        	queryString = queryString + "&area1=800&area2=1000";
	        	break; 
	        case 5:
	        	queryString = queryString + "&area1=1000&area2=1500";
	        	break; 
	        case 6:
	        	queryString = queryString + "&area1=1500";
	        	break; 
        }
        
        //Year
        if (searchInfoYear.length() > 0) {
	        // The year is the slider's label text, a full year number; it is appended as it is.
	        queryString = queryString + "&yr=" + searchInfoYear;
        }
        
        //Month
        if (searchInfoMonth.length() > 0) {
        	// The month label is cut at the first match of the localized Month string, used as a
        	// regular expression, and only the text before it is sent.
        	String[] parts = searchInfoMonth.split(Language.MyLocalizedString(activity, R.string.Month));
	        queryString = queryString + "&mth=" + parts[0];
        }
    }
    
    @Override
    public void onDestroy() {
    	// Detaches the adapter before the activity is torn down.
    	setListAdapter(null);
    	super.onDestroy();
    }
    
    //XML Parsing
    public boolean downloadXML(final int start, final int count) {
    	boolean result = false;
    	// Reset first, so a failure before the count is known still reads as an empty page.
    	lastCount = 0;
    	
    	try {
    		/* Load XML Data from URL */
            URL url;
            
            // The English locale uses its own endpoint without a lang parameter; every other
            // locale passes its language code.
            if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
            	url = new URL("http://app.listings.example/agent/rss/tran_search_en.php?os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + queryString + "&start=" + start + "&count=" + count);
            } else {
            	url = new URL("http://app.listings.example/agent/rss/tran_search.php?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode) + queryString + "&start=" + start + "&count=" + count);
            }
            
            /* Get a DocumentBuilder from the DocumentBuilderFactory. */
        	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        	// Refuse DOCTYPE declarations where the parser supports it
        	try {
        		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        	} catch (ParserConfigurationException e) {
        		// Without that feature, entity references are at least left unexpanded.
        		factory.setExpandEntityReferences(false);
        	}
        	DocumentBuilder builder = factory.newDocumentBuilder();
        	
        	Document doc;
        	
    		/* Parse the downloaded stream into a DOM document */
    		try (InputStream stream = url.openStream()) {
    			doc = builder.parse(new InputSource(stream));
    		}
    		doc.getDocumentElement().normalize();
    		
    		// Each result element is one record; its children are matched by name below.
    		NodeList items = doc.getElementsByTagName("result");	
			lastCount = items.getLength();
    		
			// Sized to this page only; slots for children absent from a result stay null.
			dRef = new String[lastCount];
			dYear = new String[lastCount];
			dInput = new String[lastCount];
			dDistrict = new String[lastCount];
			dAddress = new String[lastCount];
			dGross = new String[lastCount];
			dFloor = new String[lastCount];
			dBlock_no = new String[lastCount];
			dPrice = new String[lastCount];
			DecimalFormat moneyFormat = new DecimalFormat("$#,##0.000");

    		for (int i=0; i<lastCount; ++i) {
	    	   Node item = items.item(i);
	    	   // the passed item is being parsed
	    	   NodeList properties = item.getChildNodes();
	    	   for (int j=0; j<properties.getLength(); ++j) {
	    		   	
	        	   Node property = properties.item(j);
	        	   String name = property.getNodeName();
	        	                	   
	        	   // Names match ignoring case, unknown children are skipped, and a repeated child
	        	   // overwrites the earlier value.
	        	   if (name.equalsIgnoreCase("ref")) {
	        		   dRef[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("year")) {
	        		   dYear[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("input")) {
	        		   dInput[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("district")) {
	        		   dDistrict[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("address")) {
	        		   dAddress[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("gross")) {
	        		   dGross[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("price")) {
	        		   // The raw price is scaled by 0.01 and formatted with thousands separators
	        		   // and three decimals: "123456" becomes 1234.56 and then "$1,234.560 M". A
	        		   // non-numeric price throws and drops the whole page.
	        		   String rawPrice = property.getTextContent().trim();
	        		   Double workingPrice = Double.parseDouble(rawPrice) * 0.01;
	        		   dPrice[i] = moneyFormat.format(workingPrice) + " M";
	        	   } else if (name.equalsIgnoreCase("floor")) {
	        		   dFloor[i] = property.getTextContent().trim();
	        	   } else if (name.equalsIgnoreCase("block_no")) {
	        		   dBlock_no[i] = property.getTextContent().trim();
	        	   }
	    	   }
	    	}
    		// Reached only after every result has been read.
    		result = true;
    	} catch (Exception ex) {
    		// A half-parsed page is dropped, not shown.
    		lastCount = 0;
    		System.out.println("XML Pasing Excpetion = " + ex);
    	}	
        
    	return result;
    }
    
    /**
     * Copies the page held in the d arrays into the m lists, putting in a default for each missing
     * value: an empty string for most, "--" for address and price, and the localized label plus "
     * --" for floor and unit. Gross area, floor and unit get localized labels around the value. It
     * must run once after each successful downloadXML; after a failed one lastCount is 0 and
     * nothing is added.
     */
    public void appendRecord() {
    	for (int j = 0; j < lastCount; j++) {
			if (dRef[j] != null) mRef.add(dRef[j]);
			else mRef.add("");
			if (dYear[j] != null) mYear.add(dYear[j]);
			else mYear.add("");
			if (dDistrict[j] != null) mDistrict.add(dDistrict[j]);
			else mDistrict.add("");
			if (dAddress[j] != null) mAddress.add(dAddress[j]);
			else mAddress.add("--");
			if (dGross[j] != null) mGross.add(Language.MyLocalizedString(activity, R.string.GFA__CO) + dGross[j] + Language.MyLocalizedString(activity, R.string.sq_ft));
			else mGross.add("");
			if (dPrice[j] != null) mPrice.add(dPrice[j]);
			else mPrice.add("--");
			if (dFloor[j] != null) mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO) + " " + dFloor[j]);
			else mFloor.add(Language.MyLocalizedString(activity, R.string.Floor__CO)+ " --");
			if (dBlock_no[j] != null) mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO) + " " + dBlock_no[j]);
			else mBlock_no.add(Language.MyLocalizedString(activity, R.string.Unit__CO)+ " --");
			if (dInput[j] != null) mInput.add(dInput[j]);
			else mInput.add("");
		}
		
		/* Increase Record Start by lastCount */
		recordStart += lastCount;
		
		/* Set arrays to null for gc */
		dRef = null;
		dYear = null;
		dDistrict = null;
		dAddress = null;
		dGross = null;
		dPrice = null;
		dFloor = null;
		dBlock_no = null;
		dInput = null;
    }
    
    /**
     * Endless list over an ArrayAdapter of Integers, one per record, which serve only as row
     * numbers; row content comes from the m lists by position.
     */
    class ListAdapter extends EndlessAdapter {
    	
    	ListAdapter(ArrayList<Integer> theList) {
    		super(new ArrayAdapter<Integer>(TranList.this, R.layout.tranlistitem, R.id.textAddress, theList));
    	}
    	
    	@Override
    	protected View getPendingView(ViewGroup parent) {
    		// Placeholder row shown while the next page loads, with the record part hidden.
    		View row=TranList.this.getLayoutInflater().inflate(R.layout.tranlistitem, parent, false);
    		row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
    		 // The loading indicator is turned on only when the latest page was full, lastCount
    		 // equal to recordCount (20).
    		 if (lastCount == recordCount)
    			 row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
    		 return(row);
    	}
    	
    	@Override
		public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		// Positions within the wrapped adapter are real records; any other position, such as
    		// the pending row, goes to the superclass.
    		if (position < getWrappedAdapter().getCount()){    		
	    		// A new row looks up its six TextViews once and stores them in a ViewHolder tag;
	    		// recycled rows reuse it.
	    		if(view == null) {
	    			view = inflater.inflate(R.layout.tranlistitem, parent, false);
	    			
	    			ViewHolder holder = new ViewHolder();
	    			holder.textInput = (TextView) view.findViewById(R.id.textInput);
	    			holder.textAddress = (TextView) view.findViewById(R.id.textAddress);
	    			holder.textFloor = (TextView) view.findViewById(R.id.textFloor);
	    			holder.textBlock_no = (TextView) view.findViewById(R.id.textBlock_no);
	    			holder.textGross = (TextView) view.findViewById(R.id.textGross);
	    			holder.textPrice = (TextView) view.findViewById(R.id.textPrice);
	    			
	    			view.setTag(holder);	
	    		}
	    		
	    		ViewHolder holder = (ViewHolder)view.getTag();
	    		
	    		// Binding by position works because the wrapped Integers and the m lists grow by
	    		// the same count on every append.
	    		holder.textInput.setText(mInput.get(position));
	    		holder.textAddress.setText(mAddress.get(position));
	    		holder.textFloor.setText(mFloor.get(position));
	    		holder.textBlock_no.setText(mBlock_no.get(position));
	    		holder.textGross.setText(mGross.get(position));
	    		holder.textPrice.setText(mPrice.get(position));
	    		
	    		Utils.adjustTextSizeToFit(holder.textFloor, holder.textFloor.getMaxWidth(), 15, mFloor.get(position));
	    		Utils.adjustTextSizeToFit(holder.textBlock_no, holder.textBlock_no.getMaxWidth(), 15, mBlock_no.get(position));
	    		Utils.adjustTextSizeToFit(holder.textGross, holder.textGross.getMaxWidth(), 15, mGross.get(position));
	    		Utils.adjustTextSizeToFit(holder.textPrice, holder.textPrice.getMaxWidth(), 15, mPrice.get(position));
    		}
    		else{
    			view = super.getView(position, view, parent);
    		}

    		return (view);
    	}
    	
    	@Override
    	protected boolean cacheInBackground() {
    		// do actual work to cache next data
    		// this may be async work; do not return from this method until
    		// the work has completed (i.e., work synchronously)
    		// return(true) if there is more data, (false) otherwise
    		
    		downloadXML(recordStart, recordCount);
    		
    		// Another page is requested while the latest one had any record; an empty or failed
    		// page ends loading.
    		return(lastCount > 0);
    	}
    	
    	@Override
    	protected void appendCachedData() {
    		// merge cache (which should be empty now) into wrapped
    		// adapter
    		// A rebuild in a new language hides the list until its own first page comes: a page
    		// of the old list that arrives meanwhile is dropped.
    		if(lastCount > 0 && findViewById(android.R.id.list).getVisibility() == View.VISIBLE){
    			ArrayAdapter<Integer> wrapped = (ArrayAdapter<Integer>)getWrappedAdapter();
    			
    			appendRecord();
    			

    		    // Numbers continue from the current row count: with 20 rows and a page of 20, the
    		    // Integers 20 to 39 are added, matching the entries appendRecord just put into the
    		    // m lists.
    		    int newItems = wrapped.getCount();
    		    for(int i=0; i<lastCount; i++){
    		    	wrapped.add(newItems + i);
    		    }
    		}
    	}
    }
    
    /**
     * Loads the first page in the background and builds the list on the UI thread once it has
     * arrived.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
		
		@Override
		protected String doInBackground(Context... params) {		
			// Set here, before any adapter exists that could call getView.
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			createQueryString();
    		// The first page starts at recordStart, which onChangeLocale has just set to 0.
    		if (downloadXML(recordStart, recordCount) == false) return "XMLERROR";
    		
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
		protected void onPostExecute(String result) {
			super.onPostExecute(result);				
			
			// A failed download shows the connection dialog, then goes on with lastCount 0 to the
			// no-record view.
			if (result.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
			}

			findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
			// An empty or failed page shows the no-record view, and no adapter is installed.
			if (lastCount == 0) {
        		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
        	} else {
				ListView listView = (ListView)findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				
				// Row numbers 0 to lastCount-1 for the first page, matching the m lists that
				// appendRecord fills just below.
				ArrayList<Integer> allRecords=new ArrayList<Integer>();
				
				if (lastCount > 0) {
					appendRecord();
					
					for (int i=0; i < lastCount; i++) {
						allRecords.add(new Integer(i));
					}
				}	
				
	    		ListAdapter adapter=new ListAdapter(allRecords);
	    		
	    		setListAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   
				   @SuppressWarnings("rawtypes")
				public void onItemClick(AdapterView parent, View view, int position, long id) {

					   // The check skips the pending loading row, whose position lies past the
					   // last record.
					   if (position < mRef.size()) {
	    		        	
	    		    		Intent tranDetail = new Intent(TranList.this,TranpDetail.class);
	    		    		
	    		    		Bundle data = new Bundle();
	    		    		// The detail screen receives the ref and year of the tapped record.
	    		    		data.putString("ref", mRef.get(position));
	    		    		data.putString("year", mYear.get(position));
	    		    		tranDetail.putExtras(data);
	    		    		
	    		    		startActivity(tranDetail);
	    		    		
					   }
				   }  
				 });
			}
        	
		}
    }
    
    /**
     * Keeps a row's six TextViews in its tag so a recycled row need not find them again.
     */
    public static class ViewHolder{
    	  TextView textInput;
    	  TextView textAddress;
    	  TextView textFloor;
    	  TextView textBlock_no;
    	  TextView textGross;
    	  TextView textPrice;
    }
}
