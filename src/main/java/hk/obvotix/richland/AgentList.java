/*
 * Shows a paged, endlessly scrolling list of agents fetched as XML from a web service, and opens
 * an agent's property list when a row is tapped. onChangeLocale clears the stored rows and starts
 * InitTask, which downloads the first page off the UI thread and then installs ListAdapter. The
 * adapter then fetches each further page in the background as the user reaches the end. Each
 * download fills the dSno..dPic1 arrays and lastCount, and appendRecord copies that page into the
 * mSno..mPic1 lists, which row views and the click handler read by position. Download and append
 * must alternate in that order.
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
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AgentList extends ABListActivity {
	private Activity activity;
	
	InitTask initTask;
	
    /**
     * Parallel lists holding every appended record, so index i in each list belongs to the same
     * agent and equals its list position; all eight must grow together.
     */
    ArrayList<String> mSno = new ArrayList<String>();
    ArrayList<String> mEngname = new ArrayList<String>();
    ArrayList<String> mPost = new ArrayList<String>();
    ArrayList<String> mEmail = new ArrayList<String>();
    ArrayList<String> mLicno = new ArrayList<String>();
    ArrayList<String> mUsrid = new ArrayList<String>();
    ArrayList<String> mIsagent = new ArrayList<String>();
    ArrayList<String> mPic1 = new ArrayList<String>();
    /**
     * Holds one downloaded page sized by lastCount; an entry stays null when its result lacked
     * that element, and appendRecord drops these references once copied.
     */
    private String[] dSno;
    private String[] dEngname;
    private String[] dPost;
    private String[] dEmail;
    private String[] dLicno;
    private String[] dUsrid;
    private String[] dIsagent;
    private String[] dPic1;
    
    /**
     * Offset sent as start for the next download; it equals the number of records appended so far,
     * e.g. 0, then 20 after one full page, then 40.
     */
    int recordStart = 0;
    /**
     * Page size; a page returning exactly this many records is taken to mean more may follow,
     * which decides whether the loading row is shown.
     */
    final int recordCount = 20;
	/**
	 * Number of results in the last download. Zero means the page was empty or the download
	 * failed.
	 */
	int lastCount = 0;
    
	private LayoutInflater inflater = null;
    private final ImageDownloader imageDownloader = new ImageDownloader();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onChangeLocale() {
    	super.onChangeLocale();
        setContentView(R.layout.agentlist);
		
		TopBar.add(this, "ArtList", Language.MyLocalizedString(this, R.string.Nav_AgentList));

		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		activity = this;
		// A rebuild in a new language loads the list again from the first record.
		mSno.clear();
		mEngname.clear();
		mPost.clear();
		mEmail.clear();
		mLicno.clear();
		mUsrid.clear();
		mIsagent.clear();
		mPic1.clear();
		recordStart = 0;
		initTask = new InitTask();
		initTask.execute(this);
    }
    
    @Override
    public void onDestroy() {
  		setListAdapter(null);
  		
		super.onDestroy();
    }
		
	/**
	 * Fetches one page of agents from record start and parses each result element into the d
	 * arrays at the same index, returning false on any exception. InitTask uses the return value
	 * to report errors, while cacheInBackground only reads lastCount.
	 */
	public boolean downloadXML(int start, int count) {
		boolean isSuccess=true;
		lastCount = 0;
		try {
			// The query carries language, device info and the paging window, e.g.
			// start=20&count=20 for the second page.
			URL url = new URL(
					"https://app.property.hk/"
							+ getResources().getString(R.string.app_agent_dir)
							+ "/rss/agent2v.php?os=android&lang="
							+ Language.getLang(this) + "&"
							+ Utils.getDeviceInfoUrl(activity) + "&start=" + start + "&count=" + count);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DTDs so external entities are never resolved
			try {
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException pce) {
				// If the parser rejects that feature, entity expansion is switched off instead and
				// parsing goes on.
				dbf.setExpandEntityReferences(false);
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			// The stream is closed after parsing whether or not parse throws.
			try (InputStream stream = url.openStream()) {
				doc = db.parse(new InputSource(stream));
			}
			doc.getDocumentElement().normalize();
			
			NodeList nl = doc.getElementsByTagName("result");
			lastCount = nl.getLength();
			dSno = new String[lastCount];
			dEngname = new String[lastCount];
			dPost = new String[lastCount];
			dEmail = new String[lastCount];
			dLicno = new String[lastCount];
			dUsrid = new String[lastCount];
			dIsagent = new String[lastCount];
			dPic1 = new String[lastCount];
			
			// Child elements are matched case-insensitively and whitespace text nodes match no
			// name. A field missing from a result stays null, and an element with no text gives "".
			for(int i=0; i<nl.getLength(); i++) {
				NodeList subnodes = nl.item(i).getChildNodes();
				for (int j=0; j<subnodes.getLength(); j++) {
					Node cmd = subnodes.item(j);
					String cmdName = cmd.getNodeName();
					if (cmdName.equalsIgnoreCase("sno")) {
						dSno[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("engname")) {
						dEngname[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("post")) {
						dPost[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("email")) {
						dEmail[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("licno")) {
						dLicno[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("usrid")) {
						dUsrid[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("isagent")) {
						dIsagent[i] = cmd.getTextContent()
								.trim();
					} else if (cmdName.equalsIgnoreCase("pic1")) {
						dPic1[i] = cmd.getTextContent()
								.trim();
					}
				}
			}
		} catch (Exception e) {
			isSuccess = false;
			// A half-parsed page is dropped, not shown.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return isSuccess;
	}
	
	/**
	 * Copies the latest downloaded page onto the end of the m lists, putting "" for a missing sno,
	 * usrid, isagent or pic1 and "--" for missing display text, so each list grows by exactly
	 * lastCount. It needs the arrays from the latest downloadXML, since they are set to null at
	 * the end.
	 */
	public void appendRecord() {
		for(int i=0; i<lastCount; i++) {
			if (dSno[i] != null) {
				mSno.add(dSno[i]);
			} else {
				mSno.add("");
			}
			if (dEngname[i] != null) {
				mEngname.add(dEngname[i]);
			} else {
				mEngname.add("--");
			}
			if (dPost[i] != null) {
				mPost.add(dPost[i]);
			} else {
				mPost.add("--");
			}
			if (dEmail[i] != null) {
				mEmail.add(dEmail[i]);
			} else {
				mEmail.add("--");
			}
			if (dLicno[i] != null) {
				mLicno.add(dLicno[i]);
			}else {
				mLicno.add("--");
			}
			if (dUsrid[i] != null) {
				mUsrid.add(dUsrid[i]);
			}else {
				mUsrid.add("");
			}
			if (dIsagent[i] != null) {
				mIsagent.add(dIsagent[i]);
			}else {
				mIsagent.add("");
			}
			if (dPic1[i] != null) {
				mPic1.add(dPic1[i]);
			}else {
				mPic1.add("");
			}
			// Advancing per record keeps recordStart equal to the total stored, which is the
			// offset of the next request.
			recordStart++;
		}
		
		dSno = null;
		dEngname = null;
		dPost = null;
		dEmail = null;
		dLicno = null;
		dUsrid = null;
		dIsagent = null;
		dPic1 = null;
	}
    
    /**
     * Caches a row's child views in the row's tag so recycled rows skip the findViewById lookups.
     */
    static public class ViewHolder {
    	ImageView imagePic1;
    	TextView textEngname;
    	TextView textPost;
    	TextView textEmail;
    	TextView textLicno;
    }
    
    /**
     * Wraps an ArrayAdapter whose items are only indices into the m lists; the row past the last
     * index is the pending row from EndlessAdapter.
     */
    class ListAdapter extends EndlessAdapter {
        ListAdapter(ArrayList<Integer> items) {
            super(new ArrayAdapter<Integer>(AgentList.this,
            		R.layout.agentlistitem, R.id.textEngname, items));
        }
        
        @Override
        protected View getPendingView(ViewGroup parent) {
			// Builds the trailing row with the agent layout hidden; its loading indicator appears
			// only when the last page was full, e.g. 20 of 20, since a shorter page suggests the
			// list has ended.
			View row=getLayoutInflater().inflate(R.layout.agentlistitem, parent, false);
			View paddedRow=row.findViewById(R.id.layoutListItem);
			paddedRow.setVisibility(View.GONE);
			if(lastCount == recordCount) {
				View loadingRow=row.findViewById(R.id.layoutLoading);
				loadingRow.setVisibility(View.VISIBLE);
			}
			return(row);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	// Positions inside the wrapped adapter are real agents; the one beyond them is the
        	// pending row handled by the superclass.
        	if (position < getWrappedAdapter().getCount()) {
        		ViewHolder holder;  
    	           
    			if (convertView == null) {  
    				convertView = inflater.inflate(R.layout.agentlistitem,parent,false);  
    				holder = new ViewHolder();  
    				holder.imagePic1 = (ImageView) convertView.findViewById(R.id.imagePic1);  
    				holder.textEngname = (TextView) convertView.findViewById(R.id.textEngname);  
    				holder.textPost = (TextView) convertView.findViewById(R.id.textPost);  
    				holder.textEmail = (TextView) convertView.findViewById(R.id.textEmail);
    				holder.textLicno = (TextView) convertView.findViewById(R.id.textLicno);
    				convertView.setTag(holder);  
    			} else {  
    				holder = (ViewHolder) convertView.getTag();  
    			}
    			
    			holder.textEngname.setText(mEngname.get(position));
    			holder.textPost.setText(mPost.get(position));
    			holder.textEmail.setText(mEmail.get(position));
    			holder.textLicno.setText(mLicno.get(position));
    			
    			// An empty name, including the "" default for a missing pic1, shows the
    			// placeholder; otherwise the downloader loads the image into the view.
    			if (!mPic1.get(position).equals("")) {
    				imageDownloader.download(mPic1.get(position), holder.imagePic1);
    			} else {
    				holder.imagePic1.setImageResource(R.drawable.placeholder);
    			}
    			
    			holder.textEngname.setText(mEngname.get(position));
    			holder.textPost.setText(mPost.get(position));
    			holder.textEmail.setText(mEmail.get(position));
    			holder.textLicno.setText(mLicno.get(position));
    			
    			return convertView;
        	} else {
        		return super.getView(position, convertView, parent);
        	}
        }

        @Override
        protected boolean cacheInBackground() {
        	// run in background thread (not UI thread) to cache more data
        	downloadXML(recordStart, recordCount);
        	
        	// A failed download counts the same as an empty page here, because downloadXML leaves
        	// lastCount at 0 in both cases.
        	return lastCount > 0;
        }
        
        @Override
		protected void appendCachedData() {
        	// A rebuild in a new language hides the list until its own first page comes: a page
        	// of the old list that arrives meanwhile is dropped.
        	if (lastCount > 0 && findViewById(android.R.id.list).getVisibility() == View.VISIBLE) {
        		@SuppressWarnings("unchecked")
        		ArrayAdapter<Integer> a= (ArrayAdapter<Integer>) getWrappedAdapter();
	          
        		appendRecord();
        		// The count is read before adding so new indices continue from the end, e.g. 20
        		// existing rows and a 20-record page add 20 to 39, matching where appendRecord put
        		// the records.
        		int count = a.getCount();
        		for(int i=0; i<lastCount; i++) {
        			a.add(count + i);
        		}
        	}
        }
    }
    
    /**
     * Loads the first page in the background, then on the UI thread shows an error, an empty
     * notice or the list.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
		@Override
		protected String doInBackground(Context... params) {
			String result;
			// The inflater is fetched here so getView has one before onPostExecute creates the
			// adapter.
			inflater = (LayoutInflater) activity.getSystemService(
					Activity.LAYOUT_INFLATER_SERVICE);
    		if(!downloadXML(recordStart, recordCount)) {
    			result="XMLERROR";
    		} else {
    			result="COMPLETE";
    		}
			
			return result;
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
		protected void onPostExecute(String taskResult) {
			super.onPostExecute(taskResult);
			
		   	// After a failed download the code below still runs with lastCount at 0, so the empty
		   	// notice appears behind the error dialog.
		   	if (taskResult.equals("XMLERROR")) {
		   		Dialog.connectionFailed(activity);
		   	}
		   	
	    	findViewById(R.id.layoutLoading).setVisibility(View.GONE);
			
	    	if (lastCount == 0) {
	    		findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
			} else {
	    		ListView list = (ListView)findViewById(android.R.id.list);
	    		list.setVisibility(View.VISIBLE);
	    		
		   		ArrayList<Integer> items = new ArrayList<Integer>();
		   		if (lastCount > 0) {
		   			// The first page becomes indices 0 to lastCount-1, matching appendRecord's
		   			// fill of the m lists that onChangeLocale cleared.
		   			appendRecord();			
			   		for(int i=0; i<lastCount; i++) {
			   			items.add(i);
			   		}
		   		}
		   		setListAdapter(new ListAdapter(items));
		   		
		   		list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Positions at or beyond the stored records belong to the pending row and
						// are ignored.
						if (position < mSno.size()) {
							Intent intent = new Intent(AgentList.this,AgentPropList.class);
							Bundle mBundle = new Bundle();
							mBundle.putString("usrid", mUsrid.get(position));
							mBundle.putString("engname", mEngname.get(position));
							mBundle.putString("post", mPost.get(position));
							mBundle.putString("email", mEmail.get(position));
							mBundle.putString("licno", mLicno.get(position));
							mBundle.putString("pic1", mPic1.get(position));
							intent.putExtras(mBundle);
							startActivity(intent);
						}
					}
		        });
			}
		}
	}
}
