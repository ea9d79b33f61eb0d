/*
 * Shows a paged list of property listings, optionally filtered to one agent, fetched as XML from a
 * remote search feed. onChangeLocale rebuilds the screen, reads the agent details from the intent
 * extras, clears the accumulated lists and starts InitTask, which loads the first page off the UI
 * thread. downloadXML fills the per-page d* arrays and sets lastCount. appendRecord turns those
 * arrays into display strings in the growing m* lists, which stay index-aligned, then advances
 * recordStart and drops the arrays. ListAdapter binds rows from the m* lists by position and loads
 * later pages through cacheInBackground followed by appendCachedData, which reads what the
 * download left behind.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AgentPropList extends ABListActivity {
	private String queryString;
	private Activity activity;
	/**
	 * Per-page results, one slot per result element. A slot stays null when that element lacked
	 * the child. downloadXML sizes these arrays and appendRecord sets them to null.
	 */
	private String[] dRef;
	private String[] dThumbnail;
	private String[] dAddress;
	private String[] dGross;
	private String[] dSaleable;
	private String[] dPrice;
	private String[] dFloor;
	private String[] dRent;
	private String[] dUpdate;
	private String[] dStockno;
	private String[] dCestate;
	private String[] dGreenform;
	private String[] dHosprice;
	private String[] dHasvideo;
	private String[] dHasvr;
	/**
	 * Read from the launching intent's extras, with "" for any missing key, and passed on
	 * unchanged to PropDetail when a row is tapped.
	 */
	String agentInfoUsrid;
	String agentInfoEngname;
	String agentInfoPost;
	String agentInfoEmail;
	String agentInfoLicno;
	String agentInfoPic1;
	/**
	 * Comma-separated refs of favourite listings, reloaded from preferences on every row bind.
	 */
	String favoriteList = "";
	
	/**
	 * Accumulate every page loaded so far. appendRecord adds exactly one entry to each list per
	 * record, so index i in every list is the same listing and equals its row position.
	 */
	ArrayList<String> mRef = new ArrayList<String>();
	ArrayList<String> mThumbnail = new ArrayList<String>();	
	ArrayList<String> mAddress = new ArrayList<String>();
	ArrayList<String> mGross = new ArrayList<String>();
	ArrayList<String> mSaleable = new ArrayList<String>();
	ArrayList<String> mPrice = new ArrayList<String>();
	ArrayList<String> mFloor = new ArrayList<String>();
	ArrayList<String> mRent = new ArrayList<String>();
	ArrayList<String> mUpdate = new ArrayList<String>();
	ArrayList<String> mCestate = new ArrayList<String>();
	ArrayList<String> mHasvideo = new ArrayList<String>();
	ArrayList<String> mHasvr = new ArrayList<String>();
	ArrayList<String> mGreenform = new ArrayList<String>();
	ArrayList<String> mHosprice = new ArrayList<String>();
	/**
	 * Offset of the next page to request. appendRecord advances it by lastCount, so after two full
	 * pages it is 40.
	 */
	int recordStart = 0;
	final int recordCount = 20;
	/**
	 * Number of result elements in the most recent download, or 0 after a failure.
	 */
	int lastCount = 0;
	
	InitTask initTask;
	private LayoutInflater inflater;
	private final ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Whole dollars with grouping, so 1250000 formats as "$1,250,000". The three-decimal form
	 * below turns 12.5 into "$12.500".
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");	
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Rebuilds the whole view tree with setContentView, then reloads from the first record, so
	 * nothing from the earlier layout or page survives.
	 */
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.agentproplist);

		TopBar.add(this, "ArtList", Language.MyLocalizedString(this, R.string.Nav_AgentList));

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {	  	    	
			agentInfoUsrid = extras.getString("usrid", "");
			agentInfoEngname = extras.getString("engname", "");
			agentInfoPost = extras.getString("post", "");
			agentInfoEmail = extras.getString("email", "");
			agentInfoLicno = extras.getString("licno", "");
			agentInfoPic1 = extras.getString("pic1", "");
		}    	    

		// Set before the task starts, because doInBackground and downloadXML both read activity.
		activity = this;
		// A rebuild in a new language loads the listings again from the first record.
		mRef.clear();
		mThumbnail.clear();
		mAddress.clear();
		mGross.clear();
		mSaleable.clear();
		mPrice.clear();
		mFloor.clear();
		mRent.clear();
		mUpdate.clear();
		mCestate.clear();
		mHasvideo.clear();
		mHasvr.clear();
		mGreenform.clear();
		mHosprice.clear();
		recordStart = 0;
		// A new task each time, because an AsyncTask instance can be executed only once.
		initTask = new InitTask();
		initTask.execute(this);
	}

	/**
	 * Shows "--" when the text is empty. The fit-to-width sizing is still given the original text,
	 * not "--".
	 */
	public void setAgentTextView(int resId, String text) {
		TextView textView = (TextView)findViewById(resId);
		if(text.length()==0)
			textView.setText("--");
		else
			textView.setText(text);
		Utils.adjustTextSizeToFitPx(textView, textView.getMaxWidth(), text);
	}
	
	/**
	 * Builds the extra parameters for the feed URL. A usrid of "A12" gives "&agent=A12", while an
	 * empty usrid gives "" and leaves the search unfiltered. Later pages reuse the string built
	 * for the first page.
	 */
	public void createQueryString() {
		queryString = "";

		if (agentInfoUsrid.length() > 0)
			queryString += "&agent=" + agentInfoUsrid;
	}

	/**
	 * doInBackground does the network fetch off the UI thread and returns "XMLERROR" or
	 * "COMPLETE". onPostExecute then runs on the UI thread and updates the views.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>
	{
		@Override
		protected String doInBackground(Context...params )
		{
			// Stored in the field that ListAdapter.getView uses.
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			createQueryString();
			if (!downloadXML(recordStart, recordCount)) {
				return "XMLERROR";
			}			
		
			return "COMPLETE";
		}

		@Override
		protected void onPostExecute(final String result)
		{	
			super.onPostExecute(result);
			// After a failure the dialog is shown, and the no-record layout appears as well since
			// lastCount is then 0.
			if (result.equals("XMLERROR")) {
				Dialog.connectionFailed(activity);
			}
			final ImageView imageView;		

			// Hidden on every outcome, success or failure, before choosing between the no-record
			// layout and the list.
			findViewById(R.id.layoutLoading).setVisibility(View.GONE);

			// lastCount is 0 both when the page is empty and when the download failed.
			if(lastCount==0) { // no record
				findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
				
				// The agent header appears only when an agent id was passed in.
				if (agentInfoUsrid.length() != 0) {	
					imageView = (ImageView)findViewById(R.id.imageAgentPic1);    
					

					if (!agentInfoPic1.equals(""))
						imageDownloader.download(agentInfoPic1, imageView);
					else
						imageView.setImageResource(R.drawable.placeholder);

					setAgentTextView(R.id.textAgentEngname, agentInfoEngname);
					setAgentTextView(R.id.textAgentPost, agentInfoPost);
					setAgentTextView(R.id.textAgentEmail, agentInfoEmail);
					setAgentTextView(R.id.textAgentLicno, agentInfoLicno);

					findViewById(R.id.layoutAgent).setVisibility(View.VISIBLE);
				}				
				
				ListView listView = (ListView)findViewById(android.R.id.list);
				listView.setVisibility(View.VISIBLE);
				
	    		// The wrapped adapter holds only row indices 0 to lastCount-1. getView takes each
	    		// row's data from the m* lists by position, so appendRecord must move the first
	    		// page into those lists before the adapter is set.
	    		ArrayList<Integer> mListItems = new ArrayList<Integer>();
	    		if(lastCount>0) {
	    			appendRecord();
	    			for(int i=0;i<lastCount;i++) {
	    				mListItems.add(i);
	    			}
	    		}				
	    					   
	    		setListAdapter(new ListAdapter(mListItems));	    			    						

				// The position check keeps a tap on any row beyond the loaded records, such as the
				// trailing pending row, from indexing past the lists.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
						if(pos<mRef.size()) {
						    ViewHolder holder = (ViewHolder)view.getTag();
				    		PropListImage.setImageView(activity, holder.imageThumbnail);
				    		Intent i = new Intent(AgentPropList.this, PropDetail.class);
				    		Bundle b = new Bundle();
				    		b.putString("ref", mRef.get(pos));
				    		b.putString("cestate", mCestate.get(pos));				    		
					  	    b.putString("usrid", agentInfoUsrid);
					  	    b.putString("engname", agentInfoEngname);
					  	    b.putString("post", agentInfoPost);
					  	    b.putString("email", agentInfoEmail);
					  	    b.putString("licno", agentInfoLicno);
					  	    b.putString("pic1", agentInfoPic1);		
				    		i.putExtras(b);
				    		startActivity(i);
						}
					}
				});		
			}
		}
	}

	/**
	 * Caches the child views of one list row so that a recycled row skips the findViewById calls.
	 * It is stored as the row's tag.
	 */
	public static class ViewHolder {
		public ImageView imageThumbnail;
		public TextView textGross;
		public TextView textSaleable;
		public TextView textPrice;
		public TextView textHosprice;
		public TextView textFloor;
		public TextView textRent;
		public TextView textUpdate;
		public TextView textAddress;
		ImageView imageIconPlay;
		TextView textIsvr;
		ImageView iconMyfav;
		View tableRowArea;
		
	}

	@Override
	public void onDestroy()
	{
		setListAdapter(null);
		super.onDestroy();
	}

	/**
	 * Fetches one page of results into the d* arrays and sets lastCount to the number of result
	 * elements. Returns false, with lastCount 0, on any network or parse failure.
	 */
	public boolean downloadXML(int startRec, int recordCount) {
		Document doc;
		boolean success = false;
		lastCount = 0;

		try {
			URL url;
			// English uses its own endpoint without a lang parameter; other locales pass lang.
			// Both add os, agtcode, device info, the agent filter and paging, for example
			// "&start=40&count=20" for the third page.
			if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
				url = new URL("https://app.homefeed.example/agent/rss/property_search_en.php" + "?os=android&agtcode=" + getResources().getString(R.string.app_agtcode)
						+ "&" + Utils.getDeviceInfoUrl(activity)
						+ queryString
						+ "&start=" + startRec
						+ "&count=" + recordCount);        	
			}
			else {
				url = new URL("https://app.homefeed.example/agent/rss/property_search.php" + "?lang=" + Language.getLang(activity) + "&os=android&agtcode=" + getResources().getString(R.string.app_agtcode)
						+ "&" + Utils.getDeviceInfoUrl(activity)
						+ queryString
						+ "&start=" + startRec
						+ "&count=" + recordCount);        	
			}

			DocumentBuilderFactory dbf =  DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			// try-with-resources closes the stream even when parsing throws.
			try (InputStream stream = url.openStream()) {
				doc = db.parse(new InputSource(stream));
			}

			// Merges adjacent text nodes so that each child's text content is read whole.
			doc.getDocumentElement().normalize();
			// Matches "result" elements at any depth, in document order.
			NodeList resultItemNodeList = doc.getElementsByTagName("result");

			Node resultItemNode;
			NodeList resultItemChildNodeList;
			// The arrays are sized here, so a record without a given child leaves that slot null.
			// appendRecord turns such nulls into "" or a "--" placeholder.
			lastCount = resultItemNodeList.getLength();        	
			dRef 				= new String[lastCount];
			dThumbnail 			= new String[lastCount];
			dAddress 			= new String[lastCount];
			dGross 				= new String[lastCount];
			dSaleable 			= new String[lastCount];
			dPrice 				= new String[lastCount];
			dFloor 				= new String[lastCount];
			dRent 				= new String[lastCount];
			dUpdate 			= new String[lastCount];
			dStockno 			= new String[lastCount];
			dCestate 			= new String[lastCount];
			dGreenform			= new String[lastCount];
			dHosprice 			= new String[lastCount];
			dHasvideo			= new String[lastCount];
			dHasvr 				= new String[lastCount];

			for (int i = 0; i < lastCount; i++) {
				resultItemNode = resultItemNodeList.item(i);
				resultItemChildNodeList = resultItemNode.getChildNodes();
				// Child names are matched case-insensitively and unknown children are ignored. If
				// a child repeats, the last one wins.
				for (int j = 0; j < resultItemChildNodeList.getLength(); j++) {
					Node node = resultItemChildNodeList.item(j);     
					String nodeName = node.getNodeName();    
					if(nodeName.equalsIgnoreCase("ref")) {
						// An element with no text gives "".
						dRef[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("thumbnail")) {
						dThumbnail[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("address")) {
						dAddress[i] = node.getTextContent().trim();   
					} else if(nodeName.equalsIgnoreCase("gross")) {
						dGross[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("saleable")) {
						dSaleable[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("price")) {
						dPrice[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("floor")) {
						dFloor[i] = node.getTextContent().trim(); 
					} else if(nodeName.equalsIgnoreCase("rent")) {
						dRent[i] = node.getTextContent().trim();      			
					} else if (nodeName.equalsIgnoreCase("update")) {
						dUpdate[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("stockno")) {
						dStockno[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("cestate")) {
						dCestate[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("greenform")) {
						dGreenform[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("hosprice")) {
						dHosprice[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("isvideo")) {
						dHasvideo[i] = node.getTextContent().trim();
					} else if (nodeName.equalsIgnoreCase("isvr")) {
						dHasvr[i] = node.getTextContent().trim();
					}
				}
			}
			// Reached only after every record has been copied.
			success = true;
		} catch (Exception e){
			// A half-parsed page is dropped, not shown.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return success;
	}
	
	/**
	 * Formats the page in the d* arrays into display strings and appends one entry per record to
	 * each of the fourteen m* lists. The arrays are nulled at the end, so each call must follow
	 * its own successful downloadXML. When lastCount is 0, the arrays are not read.
	 */
	public void appendRecord() {
		for(int i=0;i<lastCount;i++) {
			if(dRef[i]!=null) {
				mRef.add(dRef[i]);
			} else {
				mRef.add("");
			}
			if(dThumbnail[i]!=null) {
				mThumbnail.add(dThumbnail[i]);
			} else {
				mThumbnail.add("");
			}				
			if(dAddress[i]!=null) {
				mAddress.add(dAddress[i]);
			} else {
				mAddress.add("");
			}
			if(dGross[i]!=null) {
				// Combines a label, the raw value and a unit string; a missing value gives the
				// label followed by " --".
				mGross.add(Language.MyLocalizedString(activity, R.string.GFA__CO) + " " + dGross[i] + " " + Language.MyLocalizedString(activity, R.string.sq_ft));
			} else {
				mGross.add(Language.MyLocalizedString(activity, R.string.GFA__CO) + " --");
			}				
			if(dSaleable[i]!=null) {
				mSaleable.add(Language.MyLocalizedString(activity, R.string.SA__CO) + " " + dSaleable[i] + " " +  Language.MyLocalizedString(activity, R.string.sq_ft));
			} else {
				mSaleable.add(Language.MyLocalizedString(activity, R.string.SA__CO) + " --");
			}				
			// The presence of greenform picks the Greenform_List or Price__CO label. In English
			// the value is scaled by 0.01 and shown with three decimals, so "1250" becomes
			// "$12.500"; other locales show "$1,250". The _10T string is appended in both cases. A
			// missing price gives "", which getView hides.
			if(dGreenform[i]!=null) {
				if(dPrice[i]!=null) {
					if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
						Double price = Double.parseDouble(dPrice[i]) * 0.01;
						mPrice.add(Language.MyLocalizedString(activity, R.string.Greenform_List) + " " + amount3dFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
					} else {
						Double price = Double.parseDouble(dPrice[i]);
						mPrice.add(Language.MyLocalizedString(activity, R.string.Greenform_List) + " " + amountFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
					}
				} else {
					mPrice.add("");
				}
				// The raw value is kept; getView compares it with "Y" to choose the price colour.
				mGreenform.add(dGreenform[i]);
			} else {
				if(dPrice[i]!=null) {
					if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
						Double price = Double.parseDouble(dPrice[i])*0.01;
						mPrice.add(Language.MyLocalizedString(activity, R.string.Price__CO) + " " + amount3dFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
					} else {
						Double price = Double.parseDouble(dPrice[i]);
						mPrice.add(Language.MyLocalizedString(activity, R.string.Price__CO) + " " + amountFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
					}
				} else {
					mPrice.add("");
				}
				mGreenform.add("");
			}
			// Uses the same locale scaling as the price. A missing value gives "", so the row
			// hides that line.
			if(dHosprice[i]!=null) {
				if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
					Double price = Double.parseDouble(dHosprice[i])* 0.01;
					mHosprice.add(Language.MyLocalizedString(activity, R.string.Price_HP) + " " + amount3dFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
				} else {
					Double price = Double.parseDouble(dHosprice[i]);
					mHosprice.add(Language.MyLocalizedString(activity, R.string.Price_HP) + " " + amountFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T));
				}
			} else {
				mHosprice.add("");
			}
			
			// Not scaled in either locale, so "15000" shows as the label followed by " $15,000".
			if(dRent[i]!=null) {
				Double price = Double.parseDouble(dRent[i]);
				mRent.add(Language.MyLocalizedString(activity, R.string.Rent__CO) + " " + amountFormat.format(price));
			} else {
				mRent.add("");
			}
			if(dFloor[i]!=null) {
				mFloor.add(dFloor[i]);
			} else {
				mFloor.add("");
			}	
			if(dUpdate[i]!=null) {
				mUpdate.add(dUpdate[i]);
			} else {
				mUpdate.add("");
			}	
			if(dHasvideo[i]!=null) {
				mHasvideo.add(dHasvideo[i]);
			} else {
				mHasvideo.add("");
			}
			if(dHasvr[i]!=null) {
				mHasvr.add(dHasvr[i]);
			} else {
				mHasvr.add("");
			}				
			if(dCestate[i]!=null) {
				mCestate.add(dCestate[i]);
			} else {
				mCestate.add("");
			}
		}
		// For example, this moves from 0 to 20 after a full first page.
		recordStart += lastCount;

		// Releases the page data now that it has been copied into the m* lists.
		dRef = null;
		dThumbnail = null;
		dAddress = null;
		dGross = null;
		dSaleable = null;
		dPrice = null;
		dFloor = null;
		dRent = null;
		dUpdate = null;
		dStockno = null;
		dCestate = null;
		dGreenform = null;
		dHosprice = null;
		dHasvideo = null;
		dHasvr = null;
	}

	/**
	 * Wraps an ArrayAdapter of row indices whose count matches the number of records appended so
	 * far. Positions past that count belong to the pending row.
	 */
	class ListAdapter extends EndlessAdapter {

		 ListAdapter(ArrayList<Integer> mListItems) {
			super(new ArrayAdapter<Integer>(AgentPropList.this, R.layout.proplistitem, R.id.textAddress, mListItems));
		 }

		@Override
		protected View getPendingView(ViewGroup parent) {
			// Inflates the agent item layout with its listing part hidden, so only the loading
			// area can show.
			View row=getLayoutInflater().inflate(R.layout.agentproplistitem, parent, false);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);			
			// A full page suggests more may follow, so only then is the loading row shown.
			if(lastCount==recordCount) { // display loading info if it is assumed that there is more records in the next page
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);						  
			}
			return(row);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Positions within the wrapped count are real listings; any other position goes to the
			// superclass, which supplies the pending row.
			if (position < getWrappedAdapter().getCount()) {
				ViewHolder holder;
				if (convertView == null) {
					// Uses the inflater that InitTask assigns, so getView needs InitTask to
					// have run first.
					convertView = inflater.inflate(R.layout.proplistitem, parent, false);
					holder = new ViewHolder();
					holder.imageThumbnail = (ImageView)convertView.findViewById(R.id.imageThumbnail);
					holder.imageIconPlay = (ImageView)convertView.findViewById(R.id.imageIconPlay);
					holder.textIsvr =(TextView)convertView.findViewById(R.id.textIsvr);
					holder.textAddress =(TextView)convertView.findViewById(R.id.textAddress);
					holder.textGross = (TextView)convertView.findViewById(R.id.textGross);
					holder.textSaleable = (TextView)convertView.findViewById(R.id.textSaleable);
					holder.textPrice = (TextView)convertView.findViewById(R.id.textPrice);
					holder.textFloor = (TextView)convertView.findViewById(R.id.textFloor);
					holder.textRent = (TextView)convertView.findViewById(R.id.textRent);
					holder.textUpdate = (TextView)convertView.findViewById(R.id.textUpdate);
					holder.tableRowArea = convertView.findViewById(R.id.tableRowArea);
					holder.textHosprice = (TextView)convertView.findViewById(R.id.textHosprice);
					holder.iconMyfav = (ImageView)convertView.findViewById(R.id.icon_myfav);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder)convertView.getTag();
				}

				holder.textAddress.setText(mAddress.get(position));
				holder.textGross.setText(mGross.get(position));
				holder.textSaleable.setText(mSaleable.get(position));
				holder.textRent.setText(mRent.get(position));
				holder.textUpdate.setText(mUpdate.get(position));
				holder.textFloor.setText(mFloor.get(position));

				// An empty price string hides the view rather than showing a blank line.
				if(mPrice.get(position).length()>0) {
					holder.textPrice.setText(mPrice.get(position));
					holder.textPrice.setVisibility(View.VISIBLE);
				} else {
					holder.textPrice.setVisibility(View.GONE);
				}	
				
				if(mHosprice.get(position).length()>0) {
					holder.textHosprice.setText(mHosprice.get(position));
					holder.textHosprice.setVisibility(View.VISIBLE);
				} else {
					holder.textHosprice.setVisibility(View.GONE);
				}
				
				if(mRent.get(position).length()>0) {
					holder.textRent.setText(mRent.get(position));
				}				

				// An empty thumbnail URL shows the placeholder instead of starting a download.
				if (!mThumbnail.get(position).equals("")) {
					imageDownloader.download(mThumbnail.get(position), holder.imageThumbnail);
				} else {
					holder.imageThumbnail.setImageResource(R.drawable.placeholder); 	
				}
				
				// Visibility is reset on every bind, because a recycled row may still carry the
				// video or VR markers of another listing.
				holder.imageThumbnail.setVisibility(View.VISIBLE);
				holder.imageIconPlay.setVisibility(View.GONE);
				holder.textIsvr.setVisibility(View.GONE);
				// When both flags are "1", this builds "VR/Video" from the two resource strings; a
				// single flag gives just that word.
				if(mHasvideo.get(position).equals("1") || mHasvr.get(position).equals("1")) {
					String vrInfo="";
					if (mHasvr.get(position).equals("1"))
						vrInfo = getResources().getString(R.string.VR);
					if (mHasvideo.get(position).equals("1")) {
						if (!vrInfo.equals(""))
							vrInfo += "/";
						vrInfo += getResources().getString(R.string.Video);
					}
					holder.textIsvr.setText(vrInfo);
					holder.textIsvr.setVisibility(View.VISIBLE);
					holder.imageIconPlay.setVisibility(View.VISIBLE);
				}
				
				String favoriteItem = mRef.get(position);
				// Reloaded on every bind so that a change made from another row or screen shows
				// up. The ref must equal one comma-separated entry exactly.
				favoriteList = myFavUtility.getStringFromPreferences(activity, "", "favorites");
				if (Arrays.asList(favoriteList.split(",")).contains(favoriteItem)) {
					holder.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_on);
				} else {
					holder.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_off);
				}

				final ViewHolder hold  = holder;
				// position is captured per bind. addFavoriteItem reports whether the ref was
				// removed, and the icon is set from that result instead of being read again from
				// preferences.
				holder.iconMyfav.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						boolean removed = myFavUtility.addFavoriteItem(activity, mRef.get(position));
						if (removed)
							hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_off);
						else
							hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_on);
					}
				});
			
				// Set on every bind so that a recycled row does not keep the other colour. The "Y"
				// check ignores case.
				if (mGreenform.get(position).equalsIgnoreCase("Y"))
					holder.textPrice.setTextColor(getResources().getColor(R.color.gfPriceTextColor));
				else
					holder.textPrice.setTextColor(getResources().getColor(R.color.priceTextColor));
				
				return convertView;
			}
			return(super.getView(position, convertView, parent));
		}

		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount); 
			if(lastCount>0) {
				return(true);
			} else {
				return(false);
			}
		}

		@Override
		protected void appendCachedData() {
			// A rebuild in a new language hides the list until its own first page comes: a page
			// of the old list that arrives meanwhile is dropped.
			if(lastCount>0 && findViewById(android.R.id.list).getVisibility() == View.VISIBLE) {
				ArrayAdapter<Integer> a = ((ArrayAdapter<Integer>)getWrappedAdapter());
				int n = 0;

				appendRecord();

				n = a.getCount();
				// Appends indices that continue the existing count, so with 20 rows a new page of
				// 20 adds indices 20 to 39, keeping them equal to row positions.
				for (int i=0;i<lastCount; i++) {
					a.add(n+i);
				}
			}
		}
	}
}
