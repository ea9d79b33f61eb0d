/*
 * Shows the details of one property transaction: a reference taken from the launching Intent is
 * used to fetch an XML feed, whose fields are copied into a string array, formatted, and written
 * to the screen's text views. onChangeLocale inflates the layout and starts an InitTask. Its
 * doInBackground calls downloadXML, which fills dDetail and lastCount, then formats each field and
 * pushes it to a view through runOnUiThread. onPostExecute, on the UI thread, hides the loading
 * layout and shows the data or no-record layout depending on lastCount, after a connection-failure
 * dialog if the download failed.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TranpDetail extends ABActivity {

	/**
	 * Kept as the Context for locale lookups, URL building and localized strings inside the
	 * background task, and for the failure dialog.
	 */
	private Activity activity;
	/**
	 * Stays null when the Intent carries no extras.
	 */
	private String pRef;
	InitTask initTask;
	/**
	 * One slot per field, indexed by the kName constants below; written by downloadXML and then
	 * reformatted in place by doInBackground.
	 */
	private String dDetail[];
	/**
	 * Must equal the highest kName index plus one (28 + 1), or the array is too small and the
	 * null-filling loop misses slots.
	 */
	final int detailFieldCount = 29;
	final int kName_Ref = 0;
	final int kName_Idate = 1;
	final int kName_Input = 2;
	final int kName_Nature = 3;
	final int kName_Usage = 4;
	final int kName_District = 5;
	final int kName_Building = 6;
	final int kName_Cbuilding = 7;
	final int kName_Street = 8;
	final int kName_Cstreet = 9;
	final int kName_Caddress = 10;
	final int kName_Eaddress = 11;
	final int kName_Floor = 12;
	final int kName_Block_no = 13;
	final int kName_Gross = 14;
	final int kName_Net = 15;
	final int kName_Lstype = 16;
	final int kName_Price = 17;
	final int kName_Unitpriceg = 18;
	final int kName_Unitpricen = 19;
    final int kName_Op = 20;
    final int kName_Le = 21;
    final int kName_Facing = 22;
    final int kName_Layout = 23;
    final int kName_Decoration = 24;
    final int kName_Remark1 = 25;
    final int kName_Remark2 = 26;
    final int kName_Source = 27;
    final int kName_Esource = 28;
    
    /**
     * Number of item elements in the last download, or zero after a failure; onPostExecute uses it
     * to choose between the data and no-record layouts.
     */
    int lastCount = 0;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Nothing else happens here, so the layout and the download are set up only in
		// onChangeLocale.
		super.onCreate(savedInstanceState);
	}

    @Override
    public void onChangeLocale() {
        super.onChangeLocale();
        // Inflating the layout here means every call to this method rebuilds the screen and starts
        // a fresh InitTask, which downloads the data again.
        setContentView(R.layout.tranpdetail);
        TopBar.add(this, "TranpDetail", Language.MyLocalizedString(this, R.string.Transaction_Detail));

        // Get parameter from Intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            pRef=extras.getString("ref");
        }

        activity = this;
        
        initTask = new InitTask();
        initTask.execute(this);
    }

	@Override
 	public void onDestroy() {
		super.onDestroy();
	}

    /* Download XML Details */
    public boolean downloadXML() {
    	boolean result = false;
    	// Reset first so a failed or empty download leaves the no-record state.
    	lastCount = 0;
        try {
	    	/* Get a DocumentBuilder from the DocumentBuilderFactory. */
		 	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities; the parser may not support these features. */
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// unsupported by this parser
			}
			// Entity references are left as nodes instead of being replaced by their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
	
			/* Open the URL to the XML data file. */
			URL url = (Language.getLocale(activity).equals(Locale.ENGLISH))? new URL("https://app.agent-feed.example/agent/rss/tranp_detail_en.php?"+Utils.getDeviceInfoUrl(activity)+"&ref="+pRef) : new URL("https://app.agent-feed.example/agent/rss/tranp_detail.php?lang="+Language.getLang(activity)+"&"+Utils.getDeviceInfoUrl(activity)+"&ref="+pRef);
	
			/* Parse the source pulled from the URL. */
			Document doc;
			// try-with-resources closes the stream once parsing ends, even when parse throws.
			try (InputStream stream = url.openStream()) {
				doc = db.parse(new InputSource(stream));
			}
	
			/* Normalize the document element. */
			doc.getDocumentElement().normalize();
	
			/* Retrieving all nodes with tag item. */
			NodeList items = doc.getElementsByTagName("item");
			int count = items.getLength();
			// Set before any field is read. If parsing fails inside the loop, the catch sets it back
			// to zero, so onPostExecute shows the no-record layout after the error dialog.
			lastCount=count;
			
			// A fresh array on each download, so values from an earlier run cannot survive; fields
			// the feed omits stay null until the loop below.
			dDetail=new String[detailFieldCount];
		
			/* Looping all the nodes */
			for (int i=0;i<count;i++){
				// Child nodes include whitespace text nodes; their names match no tag below, so
				// they are skipped.
				NodeList lItem = items.item(i).getChildNodes();
				String ref,idate,input,nature,usage,district,street,cstreet,building,cbuilding;
				String caddress,eaddress,floor,block_no,gross,net,lstype,price;
				String unitpriceg,unitpricen;
				String op,le,facing,layout,decoration,remark1,remark2,source,esource;

				// With several item elements, a later item overwrites any field an earlier one set
				// under the same tag.
				for (int j=0;j<lItem.getLength();j++){
					Node n = lItem.item(j);
					String name = n.getNodeName();
					
					// Tag names are compared case-insensitively, so "REF" and "ref" both fill the
					// same slot.
					if ( name.equalsIgnoreCase("ref")){
						// An element with no child text gives "".
						ref = n.getTextContent().trim();
						dDetail[kName_Ref]=ref;
					} else if ( name.equalsIgnoreCase("idate")){
						idate = n.getTextContent().trim();
						dDetail[kName_Idate]=idate;
					} else if ( name.equalsIgnoreCase("input")){
						input = n.getTextContent().trim();
						dDetail[kName_Input]=input;
					} else if ( name.equalsIgnoreCase("nature")){
						nature = n.getTextContent().trim();
						dDetail[kName_Nature]=nature;
					} else if ( name.equalsIgnoreCase("usage")){
						usage = n.getTextContent().trim();
						dDetail[kName_Usage]=usage;
					} else if ( name.equalsIgnoreCase("district")){
						district = n.getTextContent().trim();
						dDetail[kName_District]=district;
					} else if ( name.equalsIgnoreCase("street")){
						street = n.getTextContent().trim();
						dDetail[kName_Street]=street;
					} else if ( name.equalsIgnoreCase("cstreet")){
						cstreet = n.getTextContent().trim();
						dDetail[kName_Cstreet]=cstreet;
					} else if ( name.equalsIgnoreCase("building")){
						building = n.getTextContent().trim();
						dDetail[kName_Building]=building;
					} else if ( name.equalsIgnoreCase("cbuilding")){
						cbuilding = n.getTextContent().trim();
						dDetail[kName_Cbuilding]=cbuilding;
					} else if ( name.equalsIgnoreCase("caddress")){
						caddress = n.getTextContent().trim();
						dDetail[kName_Caddress]=caddress;
					} else if ( name.equalsIgnoreCase("eaddress")){
						eaddress = n.getTextContent().trim();
						dDetail[kName_Eaddress]=eaddress;
					} else if ( name.equalsIgnoreCase("floor")){
						floor = n.getTextContent().trim();
						dDetail[kName_Floor]=floor;
					} else if ( name.equalsIgnoreCase("block_no")){
						block_no = n.getTextContent().trim();
						dDetail[kName_Block_no]=block_no;
					} else if ( name.equalsIgnoreCase("gross")){
						gross = n.getTextContent().trim();
						dDetail[kName_Gross]=gross;
					} else if ( name.equalsIgnoreCase("net")){
						net = n.getTextContent().trim();
						dDetail[kName_Net]=net;
					} else if ( name.equalsIgnoreCase("lstype")){
						lstype = n.getTextContent().trim();
						dDetail[kName_Lstype]=lstype;
					} else if ( name.equalsIgnoreCase("price")){
						price = n.getTextContent().trim();
						dDetail[kName_Price]=price;
					} else if ( name.equalsIgnoreCase("unitpriceg")){
						unitpriceg = n.getTextContent().trim();
						dDetail[kName_Unitpriceg]=unitpriceg;
					} else if ( name.equalsIgnoreCase("unitpricen")){
						unitpricen = n.getTextContent().trim();
						dDetail[kName_Unitpricen]=unitpricen;
					} else if ( name.equalsIgnoreCase("op")){
						op = n.getTextContent().trim();
						dDetail[kName_Op]=op;
					} else if ( name.equalsIgnoreCase("le")){
						le = n.getTextContent().trim();
						dDetail[kName_Le]=le;
					} else if ( name.equalsIgnoreCase("facing")){
						facing = n.getTextContent().trim();
						dDetail[kName_Facing]=facing;
					} else if ( name.equalsIgnoreCase("layout")){
						layout = n.getTextContent().trim();
						dDetail[kName_Layout]=layout;
					} else if ( name.equalsIgnoreCase("decoration")){
						decoration = n.getTextContent().trim();
						dDetail[kName_Decoration]=decoration;
					} else if ( name.equalsIgnoreCase("remark1")){
						remark1 = n.getTextContent().trim();
						dDetail[kName_Remark1]=remark1;
					} else if ( name.equalsIgnoreCase("remark2")){
						remark2 = n.getTextContent().trim();
						dDetail[kName_Remark2]=remark2;
					} else if ( name.equalsIgnoreCase("source")){
						source = n.getTextContent().trim();
						dDetail[kName_Source]=source;
					} else if ( name.equalsIgnoreCase("esource")){
						esource = n.getTextContent().trim();
						dDetail[kName_Esource]=esource;
					}
				}
			}

			// Nulls become "" so the length() and equalsIgnoreCase calls in doInBackground can run
			// on every slot.
			for (int i=0;i<detailFieldCount;i++) {
				if (dDetail[i]==null) dDetail[i]="";
			}

			result=true;
		} catch (Exception e) {
			// Any exception lands here, including network and parse errors, and downloadXML then
			// returns false.
			lastCount = 0;
			System.out.println("XML Pasing Excpetion = " + e);
		}
		return(result);
    }
	
    /**
     * All formatting and view updates happen off the UI thread in doInBackground; only
     * onPostExecute switches the visible layouts.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String>{
        @Override
        protected String doInBackground(Context... ctx) {

            // On failure no view text is set, and onPostExecute shows the error dialog and then
            // the no-record layout because lastCount is zero.
            if (!downloadXML()) return("XMLERROR");
            
			// dfi rounds to a whole number with grouping, and dfm does the same with a leading
			// "$"; for example, 1234567 gives "1,234,567" and "$1,234,567".
			DecimalFormat dfi = new DecimalFormat("#,##0");
			DecimalFormat dfm = new DecimalFormat("$#,##0");

			if (dDetail[kName_Cbuilding].length()!=0) {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cbuilding],"");
			} else {
				setHeaderTextView(R.id.textHeaderLine1, dDetail[kName_Cstreet],"");
			}

			if (dDetail[kName_Building].length()!=0) {
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Building],"");
			} else {
				setHeaderTextView(R.id.textHeaderLine2, dDetail[kName_Street],"");
			}

			setDetailTextView(R.id.textIdate,dDetail[kName_Idate],"--");
			setDetailTextView(R.id.textInput,dDetail[kName_Input],"--");
			setDetailTextView(R.id.textNature,dDetail[kName_Nature],"--");
			setDetailTextView(R.id.textDistrict,dDetail[kName_District],"--");

			setDetailTextViewMultiLine(R.id.textCaddress,dDetail[kName_Caddress],"--");
			setDetailTextViewMultiLine(R.id.textEaddress,dDetail[kName_Eaddress],"--");

			setDetailTextView(R.id.textFloor,dDetail[kName_Floor],"--");
			setDetailTextView(R.id.textBlock_no,dDetail[kName_Block_no],"--");
			
			// Areas are rounded and followed by the localized sq_ft string; for example, 1234.6
			// shows as "1,235" plus that string. An empty area shows "--".
			if (dDetail[kName_Gross].length()>0) {
				Double d = Double.parseDouble(dDetail[kName_Gross]);
				dDetail[kName_Gross] = dfi.format(d) + Language.MyLocalizedString(activity, R.string.sq_ft);
			}
			setDetailTextView(R.id.textGross,dDetail[kName_Gross],"--");
			
			if (dDetail[kName_Net].length()>0) {
				Double d = Double.parseDouble(dDetail[kName_Net]);
				dDetail[kName_Net] = dfi.format(d) + Language.MyLocalizedString(activity, R.string.sq_ft);
			}
			setDetailTextView(R.id.textNet,dDetail[kName_Net],"--");
			
			// Price
			if (dDetail[kName_Price].length()>0) {
				// When lstype is "L", the price is shown as the localized Lease string followed by
				// the dollar amount, for example "$15,000" for 15000, in every locale.
				if (dDetail[kName_Lstype].equalsIgnoreCase("L")) {
					Double d = Double.parseDouble(dDetail[kName_Price]);
					dDetail[kName_Price] = Language.MyLocalizedString(activity, R.string.Lease) + dfm.format(d);
				} else {
					Double d = Double.parseDouble(dDetail[kName_Price]);
					if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
						// English shows the value divided by 100 with an "M" suffix; other locales
						// show the raw value with the _10T string. 1280 becomes "$12.800M".
						d=d/100;
						dDetail[kName_Price] = new DecimalFormat("$#,##0.000").format(d) + "M";
					} else {
						dDetail[kName_Price] = dfm.format(d) + Language.MyLocalizedString(activity, R.string._10T);
					}
				}
			}
			setDetailTextView(R.id.textPrice,dDetail[kName_Price],"--");
			
			// Unit Price
			if (dDetail[kName_Unitpriceg].length()>0) {
				// Each unit price becomes "@" plus the dollar amount, or "--" when empty. The
				// joined string below therefore always contains " / " and is never empty, so its
				// "--" argument has no effect; an empty side shows as "--", as in "@$8,000 / --".
				Double d = Double.parseDouble(dDetail[kName_Unitpriceg]);
				dDetail[kName_Unitpriceg] = "@" + dfm.format(d);
			} else {
				dDetail[kName_Unitpriceg] = "--";
			}

			if (dDetail[kName_Unitpricen].length()>0) {
				Double d = Double.parseDouble(dDetail[kName_Unitpricen]);
				dDetail[kName_Unitpricen] = "@" + dfm.format(d);
			} else {
				dDetail[kName_Unitpricen] = "--";
			}

			setDetailTextView(R.id.textUnitprice,dDetail[kName_Unitpriceg] + " / " + dDetail[kName_Unitpricen] ,"--");
			setDetailTextView(R.id.textOp,dDetail[kName_Op],"--");
			setDetailTextView(R.id.textLe,dDetail[kName_Le],"--");
			setDetailTextView(R.id.textUsage,dDetail[kName_Usage],"--");
			setDetailTextView(R.id.textFacing,dDetail[kName_Facing],"--");
			setDetailTextView(R.id.textLayout,dDetail[kName_Layout],"--");
			setDetailTextView(R.id.textDecoration,dDetail[kName_Decoration],"--");
			
			// The two remarks are joined with ", " only when both are present: "A" and "B" give
			// "A, B", and only "B" gives "B". When both are empty, the view shows "--".
			String remark="";
			if (dDetail[kName_Remark1].length()>0)
				remark+=dDetail[kName_Remark1];
			if (dDetail[kName_Remark2].length()>0) {
				if (remark.length()>0) {
					remark+=", ";
				}
				remark+=dDetail[kName_Remark2];
			}
			
			setDetailTextViewMultiLine(R.id.textRemark,remark,"--");         
			setDetailTextViewMultiLine(R.id.textSource,dDetail[kName_Source],"--");
			setDetailTextViewMultiLine(R.id.textEsource,dDetail[kName_Esource],"--");

            return "COMPLETE";
        }

        /**
         * Captures id, text and empty in the Runnable; the view lookup and setText run later on
         * the UI thread, in the order the calls were queued.
         */
        public void setHeaderTextView(int id, String text, String empty) {
			// The setters run in doInBackground, so the view is set on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView h = (TextView) findViewById(id);
					if (text.length() == 0) {
						h.setText(empty);
					} else {
						h.setText(text);
					}
				}
			});
		}

        /**
         * Both the multi-line and the single-line setters delegate here, so they behave the same;
         * only the layout can make these views differ.
         */
        public void setDetailTextViewMultiLine(int id, String text, String empty) {
			setHeaderTextView(id, text, empty);
		}

		public void setDetailTextView(int id, String text, String empty) {
			setHeaderTextView(id, text, empty);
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

            // The dialog is shown in addition to the layout switch below, not instead of it.
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }
            
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            // Zero means either a failed download or a feed with no item elements; in both cases
            // the no-record layout is shown and the data layout stays as the layout file defines
            // it.
            if (lastCount == 0) {
            	findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.layoutData).setVisibility(View.VISIBLE);
            }
        }
    }
}
