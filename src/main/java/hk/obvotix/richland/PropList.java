/*
 * Shows a paged list of property search results fetched as XML over HTTPS. The search criteria
 * arrive as Intent extras in onChangeLocale, and createQueryString turns them into URL parameters.
 * InitTask then runs downloadXML in the background for the first page of 20 records. downloadXML
 * fills the per-page d* arrays and lastCount, and appendRecord must consume them once, turning
 * them into the display-ready m* lists and moving recordStart forward. ListAdapter renders rows
 * from those lists and pulls further pages through the same downloadXML/appendRecord pair, while
 * the listing-type segment clears everything and restarts the load.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PropList extends ABActivity implements RadioGroup.OnCheckedChangeListener {
	
	View proplistlayout;
	ListView proplistview;
	/**
	 * Parallel display lists indexed by list position: appendRecord adds one entry per record to
	 * each list it fills, with "" or a "--" label for a missing field, so a row's values share one
	 * index in every list.
	 */
	ArrayList <String> mRef		= new ArrayList <String>();
	ArrayList <String> mThumbnail	= new ArrayList <String>();
	ArrayList <String> mAddress	= new ArrayList <String>();
	ArrayList <String> mGross	= new ArrayList <String>();
	ArrayList <String> mSaleable	= new ArrayList <String>();
	ArrayList <String> mPrice		= new ArrayList <String>();
	ArrayList <String> mFloor		= new ArrayList <String>();
	ArrayList <String> mRent		= new ArrayList <String>();
	ArrayList <String> mUpdate	= new ArrayList <String>();
	ArrayList <String>mStockno	= new ArrayList <String>();
	ArrayList <String>mCestate	= new ArrayList <String>();
	ArrayList <String>mRooms		= new ArrayList <String>();
	ArrayList <String>mHasvideo	= new ArrayList <String>();
	ArrayList <String>mHasvr		= new ArrayList <String>();
	ArrayList <String>mGreenform	= new ArrayList <String>();
	ArrayList <String>mHosprice	= new ArrayList <String>();
	/**
	 * Offset of the next page to request. appendRecord raises it by each page's size, and
	 * reloadActivity resets it to 0.
	 */
	int			recordStart 	= 0;
	/**
	 * Page size sent as count. getPendingView compares lastCount against it to decide whether more
	 * records may follow.
	 */
	final int		recordCount 	= 20;
	/**
	 * Number of records in the page downloadXML last parsed. It is 0 after a failed download, and
	 * appendRecord and appendCachedData only copy this many entries.
	 */
	int			lastCount 	= 0;
	private InitTask 	initTask;
	
	/**
	 * Search criteria read from the Intent extras. The int fields use -1 (district, usage,
	 * isGfChecked, room) or 0 (lstype) as their defaults.
	 */
	private int 	searchInfoDistrict;
	private int 	searchInfoLstype;
	private int 	searchInfoUsage;
	private int		isGfChecked;
	private String	searchInfoBuilding;
	private int 	searchInfoRoom;
	private String	searchInfoGdn1;
	private String	searchInfoGdn2;
	private String	searchInfoGross1;
	private String	searchInfoGross2;
	private String	searchInfoPrice1;
	private String	searchInfoPrice2;
	private String	searchInfoRent1;
	private String	searchInfoRent2;

	/**
	 * Listing-type selector whose checked button maps to searchInfoLstype (0, 1 or 2), as in
	 * onChangeLocale and onCheckedChanged.
	 */
	SegmentedRadioGroupColor segmentLstype;
	
	// xml
	private String	dRef[];
	/**
	 * These arrays, like dRef above, hold one downloaded page indexed by record, with null where a
	 * record lacked the tag; downloadXML allocates them and appendRecord drops them.
	 */
	private String	dThumbnail[];
	private String	dAddress[];
	private String	dGross[];
	private String	dSaleable[];
	private String	dPrice[];
	private String	dFloor[];
	private String	dRent[];
	private String	dUpdate[];
	private String	dStockno[];
	private String	dCestate[];
	private String	dHasvideo[];
	private String	dHasvr[];
	private String	dGreenform[];
	private String	dHosprice[];
	
	/**
	 * URL parameters built from the criteria, each starting with "&"; downloadXML appends them
	 * between the device info and the paging parameters.
	 */
	private String	queryString;
	private Activity activity;
	/**
	 * Static inflater assigned in InitTask.doInBackground; ListAdapter is created only in
	 * onPostExecute, so it is set before getView uses it.
	 */
	private static LayoutInflater inflater	=	null;
	ImageDownloader imageDownloader = new ImageDownloader();
	/**
	 * Stays false until onChangeLocale has set the initial segment, so that programmatic check
	 * does not trigger a reload.
	 */
	boolean			isReload = false;
	
	/**
	 * Caches a row's child views in the row's tag, so a recycled row skips the findViewById
	 * lookups.
	 */
	public static class ViewHolder {
        public ImageView imageThumbnail;
        ImageView imageIconPlay;
        public TextView textAddress;
        public TextView textGross;
        public TextView textSaleable;
        public TextView textFloor;
        public TextView textPrice;
        public TextView textHosprice;
        public TextView textRent;
        public TextView textUpdate;
        TextView textIsvr;
        private ImageView iconMyfav;
    }

	/**
	 * Only defers to the superclass; layout, extras and loading are all set up in onChangeLocale.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
	}
	/**
	 * Rebuilds the whole screen: layout, top bar, list references, search criteria, segment state,
	 * and then a fresh first-page load.
	 */
	@Override
	public void onChangeLocale() {
		super.onChangeLocale();
		setContentView(R.layout.proplist);
		
		// ========================= Top Bar =========================	
		TopBar.add(this, "ArtList", Language.MyLocalizedString(this, R.string.Search_Results));
		// ===========================================================

		proplistview 	= (ListView) findViewById(R.id.listView);
		proplistlayout	= findViewById(R.id.layoutList);
		imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
		
		// Without extras the fields keep their previous values or Java defaults; the null checks
		// below still make the string fields usable.
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			searchInfoDistrict	= b.getInt("district", -1);
			searchInfoLstype	= b.getInt("lstype", 0);
			searchInfoUsage	= b.getInt("usage", -1);
			isGfChecked		= b.getInt("isGfChecked", -1);
			searchInfoBuilding	= b.getString("building");
			searchInfoRoom		= b.getInt("room", -1);
			searchInfoGdn1	= b.getString("gdn1");
			searchInfoGdn2	= b.getString("gdn2");
			searchInfoGross1	= b.getString("gross1");
			searchInfoGross2	= b.getString("gross2");
			searchInfoPrice1	= b.getString("price1");
			searchInfoPrice2	= b.getString("price2");
			searchInfoRent1	= b.getString("rent1");
			searchInfoRent2	= b.getString("rent2");
		}
		
		// The listener is attached before check(), so check() calls onCheckedChanged; on the first
		// pass isReload is still false and the call returns early.
		segmentLstype = (SegmentedRadioGroupColor) findViewById(R.id.segmentLstype);
		segmentLstype.setOnCheckedChangeListener(this);
		// 0 = all, 1 = sales, 2 = lease
		if (searchInfoLstype == 0) segmentLstype.check(R.id.btnAll);
		else if (searchInfoLstype == 1) segmentLstype.check(R.id.btnS);
		else if (searchInfoLstype == 2) segmentLstype.check(R.id.btnL);
		
		// createQueryString calls length() on each of these strings, so a missing extra becomes ""
		// and adds no parameter.
		if (searchInfoBuilding == null) searchInfoBuilding = "";
		if (searchInfoGdn1 == null) searchInfoGdn1 = "";
		if (searchInfoGdn2 == null) searchInfoGdn2 = "";
		if (searchInfoGross1 == null) searchInfoGross1 = "";
		if (searchInfoGross2 == null) searchInfoGross2 = "";
		if (searchInfoPrice1 == null) searchInfoPrice1 = "";
		if (searchInfoPrice2 == null) searchInfoPrice2 = "";
		if (searchInfoRent1 == null) searchInfoRent1 = "";
		if (searchInfoRent2 == null) searchInfoRent2 = "";

		// From here on a segment change triggers reloadActivity; the initial load is started
		// directly below instead.
		isReload = true;
		activity = this;
		initTask = new InitTask();
		initTask.execute(this);
	}
	
	/**
	 * Maps the checked segment button to a listing type and reloads with it; an unknown id keeps
	 * type 0.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) 
	{
		if (group == segmentLstype)
		{
			if (isReload == false) return;
			Integer lsType = 0;
		    if (checkedId == R.id.btnAll) lsType = 0;
		    else if (checkedId == R.id.btnS) lsType = 1;
		    else if (checkedId == R.id.btnL) lsType = 2;
		    reloadActivity(lsType);
		}
	}
	
	/**
	 * Starts the search over with a new listing type: it shows the loading view, hides the list,
	 * empties every display list and restarts paging from 0.
	 */
	private void reloadActivity(Integer lsType) 
	{
		findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
		proplistlayout.setVisibility(View.GONE);

		mRef.clear();
		mThumbnail.clear();
		mAddress.clear();
		mGross.clear();
		mSaleable.clear();
		mPrice.clear();
		mFloor.clear();
		mRent.clear();
		mUpdate.clear();
		mStockno.clear();
		mCestate.clear();
		mRooms.clear();
		mHasvideo.clear();
		mHasvr.clear();
		mGreenform.clear();
		mHosprice.clear();
		// Paging must restart with the emptied lists, or the new first page would be requested at
		// the old offset.
		recordStart = 0;

		searchInfoLstype = lsType;

		// The load still running for the old type must not fill the new list.
		initTask.cancel(false);
		initTask = new InitTask();
		initTask.execute(this);
	}
	
	/**
	 * Rebuilds queryString from scratch on each call, adding a parameter only for criteria that
	 * were given. InitTask calls it before each first-page download, so a changed searchInfoLstype
	 * takes effect.
	 */
	public void createQueryString() {
		queryString = "";
		if (searchInfoDistrict != -1) {
			if (searchInfoDistrict == 1) {
				queryString += "&district=NTP";
			}
		}
		
		// Type 1 adds a price1 parameter and type 2 a rent1 parameter; type 0 adds neither, so
		// both kinds are listed.
		if (searchInfoLstype != -1) {
			if (searchInfoLstype == 1) {
				queryString += "&price1=0.001";
			}
			else if (searchInfoLstype == 2) {
				queryString += "&rent1=1";
			}
		}
		
		if (searchInfoUsage != -1) {
			if (searchInfoUsage == 1) {
				queryString += "&usage=R";
			}
			else if (searchInfoUsage == 2) {
				queryString += "&usage=V";			
			}
		}
		
		// Free-text values are URL-encoded as UTF-8, so for example "A B" is sent as "A+B". If
		// encoding throws, only the stack trace is printed and the parameter is left out.
		if (searchInfoBuilding.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoBuilding, "UTF-8");
				queryString += "&bldg="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		// Room counts of 0 or less, including the -1 default, add no filter.
		if (searchInfoRoom > 0) {
			queryString += "&room="+searchInfoRoom;
  		}

		if (searchInfoGdn1.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoGdn1, "UTF-8");
				queryString += "&saleable1="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (searchInfoGdn2.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoGdn2, "UTF-8");
				queryString += "&saleable2="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (searchInfoGross1.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoGross1, "UTF-8");
				queryString += "&area1="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		if (searchInfoGross2.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoGross2, "UTF-8");
				queryString += "&area2="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		// Prices are parsed as Float, not URL-encoded, and scaled when the locale is not English:
		// "500" is sent as price1=5.0, but as 500.0 under English. Text that is not a number
		// throws NumberFormatException.
		if (searchInfoPrice1.length() > 0) {
			Float f = Float.valueOf(searchInfoPrice1);
			if (Language.getLocale(activity).equals(Locale.ENGLISH) == false) {
				// if not English then devided by 100
				f = f/100;
			}
			queryString += "&price1="+f;
		}

		if (searchInfoPrice2.length() > 0) {
			Float f = Float.valueOf(searchInfoPrice2);
			if (Language.getLocale(activity).equals(Locale.ENGLISH) == false) {
				// if not English then devided by 100
				f = f/100;
			}
			queryString += "&price2="+f;
		}

		if (searchInfoRent1.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoRent1, "UTF-8");
				queryString += "&rent1="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (searchInfoRent2.length() > 0) {
			try {
				String s = URLEncoder.encode(searchInfoRent2, "UTF-8");
				queryString += "&rent2="+s;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	
		// HP GreenForm
		if (isGfChecked > 0) {
			// Any positive isGfChecked adds the flag; the -1 default and 0 add nothing.
			queryString += "&greenform=1";
		}
		
	}
	
	 /**
	  * Detaches the adapter so the list no longer refers to it before the activity is destroyed.
	  */
	 @Override
	 public void onDestroy() {
	  if (proplistview != null) {
		  proplistview.setAdapter(null);
	  }
      super.onDestroy();
      
	 }
	
	/**
	 * Downloads and parses one page of up to count records starting at offset. It fills the d*
	 * arrays and sets lastCount to the number of result elements. It returns true when the parse
	 * succeeds, even for an empty page, and false on any exception.
	 */
	public boolean downloadXML(int offset, int count) {
		boolean ret = false;
		// Reset first, so every path that does not finish parsing leaves lastCount at 0.
		lastCount = 0;
		try {
			String strUrl;
			// English uses its own endpoint; other locales use the other endpoint with an explicit
			// lang parameter. Both end with queryString, start and count.
			if (Language.getLocale(activity).equals(Locale.ENGLISH) == true) {
				strUrl = "https://app.listings.example/agent/rss/property_search_en.php?tv=2&os=android&agtcode="+
						getResources().getString(R.string.app_agtcode) + "&"+
						Utils.getDeviceInfoUrl(activity) +
						queryString + "&start="+
						offset+"&count="+count;
			} else {
				strUrl = "https://app.listings.example/agent/rss/property_search.php?tv=2"+
						"&lang="+Language.getLang(activity)+
						"&os=android&agtcode="+
						getResources().getString(R.string.app_agtcode) + "&"+
						 Utils.getDeviceInfoUrl(activity) +
						queryString + "&start="+
						offset+"&count="+count;
			}
			// Get XML Values
			URL url = new URL(strUrl);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try {
				// no DOCTYPE means no external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc;
			try (InputStream stream = url.openStream()) {
				doc = db.parse(new InputSource(stream));
			}
			// Merges adjacent text nodes, so each field is read as one whole text.
			doc.getDocumentElement().normalize();
			
			// Each "result" element is one record; its child elements are the fields.
			NodeList items = doc.getElementsByTagName("result");
			
			// Fresh arrays sized to this page, so an entry whose tag is absent stays null and
			// appendRecord fills in its default.
			lastCount = items.getLength();
			dRef		= new String[lastCount];
			dThumbnail	= new String[lastCount];
			dAddress	= new String[lastCount];
			dGross	 	= new String[lastCount];
			dSaleable 	= new String[lastCount];
			dPrice 	= new String[lastCount];
			dFloor	 	= new String[lastCount];
			dRent	 	= new String[lastCount];
			dUpdate 	= new String[lastCount];
			dStockno 	= new String[lastCount];
			dCestate 	= new String[lastCount];
			dHasvideo	= new String[lastCount];
			dHasvr		= new String[lastCount];
			dGreenform		= new String[lastCount];
			dHosprice		= new String[lastCount];
			
			// Child nodes also include whitespace text nodes, whose names match none of the tags
			// and are skipped.
			for (int i = 0 ; i < lastCount; i++) {
				Node item = items.item(i);
				NodeList properties = item.getChildNodes();

				for (int j = 0; j < properties.getLength(); j++) {
					Node property = properties.item(j);
					String name = property.getNodeName();
					
					// Tag names match case-insensitively. Unknown tags are skipped, and a repeated
					// tag keeps its last value. An element without text reads as "".
					if (name.equalsIgnoreCase("ref")) {
						dRef[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("thumbnail")) {
						dThumbnail[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("address")) {
						dAddress[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("gross")) {
						dGross[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("saleable")) {
						dSaleable[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("price")) {
						dPrice[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("floor")) {
						dFloor[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("rent")) {
						dRent[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("update")) {
						dUpdate[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("stockno")) {
						dStockno[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("cestate")) {
						dCestate[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("greenform")) {
						dGreenform[i] = property.getTextContent().trim();
					} else if (name.equalsIgnoreCase("hosprice")) {
						dHosprice[i] = property.getTextContent().trim();
					}else if (name.equalsIgnoreCase("isvideo")) {
						dHasvideo[i] = property.getTextContent().trim();
					}else if (name.equalsIgnoreCase("isvr")) {
						dHasvr[i] = property.getTextContent().trim();
					}
				}
			}
			// Reached only after every record has been read.
			ret = true;
		} 
		catch (Exception e) 
		{
			System.out.println("XML Pasing Excpetion = " + e);
			// a half-parsed page is not appended
			lastCount = 0;
		}
		// false is returned only for an exception; a successful page with no results returns true
		// with lastCount 0.
		return ret;
	}
	
	/**
	 * Converts the current page in the d* arrays into display strings appended to the m* lists,
	 * then advances recordStart and releases the arrays. It must run once after each downloadXML
	 * that yields records, since a second call would find the arrays null.
	 */
	public void appendRecord() 
	{
		for (int i = 0; i < lastCount; i++) 
		{
			if (dRef[i] != null) mRef.add(dRef[i]); else mRef.add("");
			if (dThumbnail[i] != null) mThumbnail.add(dThumbnail[i]); else mThumbnail.add("");
			if (dAddress[i] != null) mAddress.add(dAddress[i]); else mAddress.add("");
			// Area rows always get a label; a missing value shows as the label followed by "--".
			if (dGross[i] != null) 
				mGross.add(Language.MyLocalizedString(activity, R.string.GFA__CO)+" "+dGross[i]+" "+Language.MyLocalizedString(activity, R.string.sq_ft)); 
			else
				mGross.add(Language.MyLocalizedString(activity, R.string.GFA__CO)+" --"); 
			if (dSaleable[i] != null) 
				mSaleable.add(Language.MyLocalizedString(activity, R.string.SA__CO)+" "+dSaleable[i]+" "+Language.MyLocalizedString(activity, R.string.sq_ft)); 
			else
				mSaleable.add(Language.MyLocalizedString(activity, R.string.SA__CO)+" --"); 
            // When a greenform tag is present, the price line uses the Greenform label and the raw
            // greenform value is kept for row colouring; otherwise the Price label and "" are
            // used.
            if (dGreenform[i] != null) 
            {
				if (dPrice[i] != null) 
				{
	        		// Under English the raw price is scaled by 0.01 and shown with three decimals,
	        		// so "1234" becomes "$12.340". Otherwise it is shown whole, as "$1,234", and
	        		// either form is followed by the _10T string.
	        		if (Language.getLocale(activity).equals(Locale.ENGLISH) == true) {
	        			Double f = Double.parseDouble(dPrice[i]);
	        			Double d = f * 0.01;
	        			mPrice.add(Language.MyLocalizedString(activity, R.string.Greenform_List) + " " +
								amount3dFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
	        		} else {
	        			Double d = Double.parseDouble(dPrice[i]);
	        			mPrice.add(Language.MyLocalizedString(activity, R.string.Greenform_List) + " " +
								amountFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
	        		}
				} 
				else 
					mPrice.add("");
                // greenform
        		mGreenform.add(dGreenform[i]);
            } 
            else 
            {
				if (dPrice[i] != null) 
				{
	        		if (Language.getLocale(activity).equals(Locale.ENGLISH) == true) {
	        			Double f = Double.parseDouble(dPrice[i]);
	        			Double d = f * 0.01;
	        			mPrice.add(Language.MyLocalizedString(activity, R.string.Price__CO) + " " +
								amount3dFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
	        		} else {
	        			Double d = Double.parseDouble(dPrice[i]);
	        			mPrice.add(Language.MyLocalizedString(activity, R.string.Price__CO) + " " +
	        						amountFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
	        		}
				} 
				else
					mPrice.add("");
                // not greenform
        		mGreenform.add("");
            }
			// The second price line follows the same English and non-English formatting as the
			// main price, with the Price_HP label; without a value it is "" and getView hides it.
			if (dHosprice[i] != null) {
        		if (Language.getLocale(activity).equals(Locale.ENGLISH) == true) {
        			Double f = Double.parseDouble(dHosprice[i]);
        			Double d = f * 0.01;
        			mHosprice.add(Language.MyLocalizedString(activity, R.string.Price_HP) + " " +
							amount3dFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
        		} else {
        			Double d = Double.parseDouble(dHosprice[i]);
        			mHosprice.add(Language.MyLocalizedString(activity, R.string.Price_HP) + " " +
								amountFormat.format(d)+Language.MyLocalizedString(activity, R.string._10T));
        		}
			}
			else
				mHosprice.add("");			
			// Rent is formatted as a whole amount with no unit suffix, so "12000" shows as "Rent
			// label $12,000".
			if (dRent[i] != null) {
        		Double d = Double.parseDouble(dRent[i]);
        		mRent.add(Language.MyLocalizedString(activity, R.string.Rent__CO) + " " + amountFormat.format(d));
			}
			else
				mRent.add("");				
			if (dFloor[i] != null) 
				mFloor.add(dFloor[i]); 
			else 
				mFloor.add("");
			if (dUpdate[i] != null) 
				mUpdate.add(dUpdate[i]);
			else
				mUpdate.add("");
			if (this.dCestate[i] != null) 
				this.mCestate.add(this.dCestate[i]);
			else
				this.mCestate.add("");
			if (this.dHasvideo[i] != null) 
				this.mHasvideo.add(this.dHasvideo[i]);
			else
				this.mHasvideo.add("");
			if (this.dHasvr[i] != null) 
				this.mHasvr.add(this.dHasvr[i]);
			else
				this.mHasvr.add("");
		}
		// Increase record start position
		recordStart += lastCount;
		
		// Clear last results
	
		dRef		= null; 
		// Releasing the page arrays leaves only the m* lists holding record data until the next
		// download.
		dThumbnail	= null;
		dAddress	= null;
		dGross	 	= null;
		dSaleable 	= null;
		dPrice 	= null;
		dFloor	 	= null;
		dRent	 	= null;
		dUpdate 	= null;
		dStockno 	= null;
		dCestate 	= null;
		dGreenform		= null;
		dHosprice		= null;
		dHasvideo	= null;
		dHasvr		= null;
	}
	   
    /**
     * Endless list whose wrapped ArrayAdapter holds only row indices; every field is read from the
     * m* lists by position. Later pages are fetched by cacheInBackground and added by
     * appendCachedData.
     */
    class ListAdapter extends EndlessAdapter 
    {
		/**
		 * The list holds 0 to n-1 for the rows already appended, so the wrapped count equals the
		 * number of rows that have data.
		 */
		ListAdapter(ArrayList<Integer> list) 
		{
			super(new ArrayAdapter(PropList.this, R.layout.proplistitem, R.id.textAddress, list));
		}
		
	    /**
	     * Builds the extra row shown after the last record, with its content hidden.
	     */
	    @Override
        protected View getPendingView(ViewGroup parent) 
		{
			View row=getLayoutInflater().inflate(R.layout.proplistitem, null);
			row.findViewById(R.id.layoutListItem).setVisibility(View.GONE);
			// The spinner appears only if the last page was full (20 of 20), because a shorter
			// page means the results have ended.
			if (lastCount == recordCount)
				row.findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
			return(row);
		}

		// Load data from mAddress[] mPrice[] and set to textAddress and textPrice
		@Override
        public View getView(final int pos, View convertView, ViewGroup parent) {
			// Positions below the wrapped count are data rows; any other position is handed to the
			// superclass, which supplies the pending row.
			if (pos < getWrappedAdapter().getCount()) {
                ViewHolder hold;
                // A new row is inflated and its views cached in a ViewHolder; a recycled row
                // reuses its holder, so every field below is set again to clear the old row's
                // values.
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.proplistitem, null);
                    hold = new ViewHolder();
                    hold.imageThumbnail	= (ImageView) convertView.findViewById(R.id.imageThumbnail);
                    hold.imageIconPlay		= (ImageView) convertView.findViewById(R.id.imageIconPlay);
    				hold.textIsvr				= (TextView) convertView.findViewById(R.id.textIsvr);
                    hold.textAddress		= (TextView) convertView.findViewById(R.id.textAddress);
                    hold.textGross		= (TextView) convertView.findViewById(R.id.textGross);
                    hold.textSaleable		= (TextView) convertView.findViewById(R.id.textSaleable);
                    hold.textPrice		= (TextView) convertView.findViewById(R.id.textPrice);
                    hold.textFloor		= (TextView) convertView.findViewById(R.id.textFloor);
                    hold.textRent		= (TextView) convertView.findViewById(R.id.textRent);
                    hold.textUpdate		= (TextView) convertView.findViewById(R.id.textUpdate);
                    hold.textHosprice		= (TextView) convertView.findViewById(R.id.textHosprice);
                    hold.iconMyfav			= (ImageView) convertView.findViewById(R.id.icon_myfav);

                    convertView.setTag(hold);
                } else {
                    hold = (ViewHolder) convertView.getTag();
                }
                
				hold.textAddress.setText(mAddress.get(pos));
				hold.textGross.setText(mGross.get(pos));
				hold.textSaleable.setText(mSaleable.get(pos));

				hold.textRent.setText(mRent.get(pos));
				hold.textUpdate.setText(mUpdate.get(pos));
				hold.textFloor.setText(mFloor.get(pos));
				// An empty price string hides the view instead of leaving a blank line.
				if (mPrice.get(pos).length() > 0) {
					hold.textPrice.setText(mPrice.get(pos));
					hold.textPrice.setVisibility(View.VISIBLE);
				} else
					hold.textPrice.setVisibility(View.GONE);

				if (mHosprice.get(pos).length() > 0) {
					hold.textHosprice.setText(mHosprice.get(pos));
					hold.textHosprice.setVisibility(View.VISIBLE);
				} else
					hold.textHosprice.setVisibility(View.GONE);
				if (mRent.get(pos).length() > 0) {
					hold.textRent.setText(mRent.get(pos));
				}
				// An empty thumbnail URL shows the placeholder, so a recycled row does not keep
				// the previous row's image.
				if (mThumbnail.get(pos).equals("") == false) {
					imageDownloader.download(mThumbnail.get(pos), hold.imageThumbnail);
				} else {
					hold.imageThumbnail.setImageResource(R.drawable.placeholder);
				}
				hold.imageThumbnail.setVisibility(View.VISIBLE);

				hold.imageIconPlay.setVisibility(View.GONE);
				hold.textIsvr.setVisibility(View.GONE);
				
				// The badge text joins the present flags: VR alone, Video alone, or "VR/Video"
				// when both are "1". The play icon appears with it.
				if (mHasvideo.get(pos).equals("1") || mHasvr.get(pos).equals("1")) {
					String s = "";
					if (mHasvr.get(pos).equals("1")) {
						s += getResources().getString(R.string.VR); 
					}
					if (mHasvideo.get(pos).equals("1")) {
						if (s.equals("") == false) s += "/"; 
						s += getResources().getString(R.string.Video);
					}
					hold.textIsvr.setText(s);
					hold.textIsvr.setVisibility(View.VISIBLE);
					hold.imageIconPlay.setVisibility(View.VISIBLE);
				}
				
				// My Favorite
				favoriteList	= myFavUtility.getStringFromPreferences(activity, "", "favorites");
				
				// Favourites are stored as one comma-separated string of refs, re-read for each
				// row, and the star reflects whether this row's ref is in it.
				if (Arrays.asList(favoriteList.split(",")).contains(mRef.get(pos)))
					hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_on);
				else
					hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_off);
				
				// Toggles the favourite for this row's ref. A true result from addFavoriteItem
				// sets the off icon and false sets the on icon.
				hold.iconMyfav.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						boolean isRemove = myFavUtility.addFavoriteItem(activity, mRef.get(pos));
						if (isRemove == true) {
							hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_off);
						} else {
							hold.iconMyfav.setImageResource(R.drawable.icon_proplist_fav_on);
						}
					}
				});

				// color
				if (mGreenform.get(pos).equalsIgnoreCase("Y")) {
					// A greenform value of "Y", in any case, gives the price the greenform colour;
					// any other value resets it to the normal colour for recycled rows.
					hold.textPrice.setTextColor(getResources().getColor(R.color.gfPriceTextColor));
				} 
				else {
					hold.textPrice.setTextColor(getResources().getColor(R.color.priceTextColor));
				}

			} else
				convertView=super.getView(pos, convertView, parent);
			return(convertView);
		}

		/**
		 * Runs off the UI thread and fetches the page at recordStart with the criteria already in
		 * queryString. It reports whether the page brought any records.
		 */
		@Override
		protected boolean cacheInBackground() {
			downloadXML(recordStart, recordCount);
			return(lastCount > 0); 
		}

		/**
		 * Appends a fetched page to the display lists and the index list, but only if the page had
		 * records.
		 */
		@Override
		protected void appendCachedData() {
			// appendRecord runs before the indices are added, so the lists already hold data for
			// the new positions. For example, with 20 rows base is 20, and indices 20 to 39 are
			// added.
			// A reload hides the list until its own first page comes: a page of the old list
			// that arrives meanwhile is dropped.
			if (lastCount > 0 && proplistlayout.getVisibility() == View.VISIBLE) {
				// The wrapped adapter is the ArrayAdapter of indices created in the constructor.
				ArrayAdapter<Integer> a=(ArrayAdapter<Integer>)getWrappedAdapter();
				appendRecord();
				int base = a.getCount();
				for (int i=0;i<lastCount;i++)
					a.add(base+i);
			}
		}
	}
	
	/**
	 * Loads the first page of a search. It builds queryString and downloads off the UI thread,
	 * then on the UI thread shows the no-record view or creates the list adapter.
	 */
	protected class InitTask extends AsyncTask<Context, Integer, String>{
	    
		protected String doInBackground(Context... params) {
			// The inflater is looked up here, before the adapter exists, so getView can rely on
			// it.
			inflater	=	(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			createQueryString();
			// A failed download returns "XMLERROR"; an empty but valid page still counts as
			// "COMPLETE".
			if (downloadXML(recordStart, recordCount) == false) {
				return "XMLERROR";
			}
			return "COMPLETE";
		}

	     @Override
	     protected void onPreExecute() {
	         super.onPreExecute();
	     }

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	        super.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onCancelled() {
	        super.onCancelled();
	    }
	    
	    /**
	     * Hides the loading view and shows either the no-record view or a new adapter holding this
	     * first page.
	     */
	    @Override
	    protected void onPostExecute(String status) {
	        super.onPostExecute(status);
	        // A failed download also leaves lastCount at 0, so the connection dialog appears
	        // together with the no-record view.
	        if (status.equals("XMLERROR"))
	        {
	        	Dialog.connectionFailed(activity);
	        }
	        
	        findViewById(R.id.layoutLoading).setVisibility(View.GONE);
	        View tvNoRecord = findViewById(R.id.layoutNoRecord);
	        // A page with no records does not create an adapter, so the endless list does not try
	        // to load more.
	        if (lastCount == 0) {
	        	tvNoRecord.setVisibility(View.VISIBLE);
	        	proplistlayout.setVisibility(View.GONE);
	        } else {
	            tvNoRecord.setVisibility(View.GONE);
	        	proplistlayout.setVisibility(View.VISIBLE);
				// Indices 0 to lastCount-1 start the wrapped list; with a full first page of 20
				// these are 0 to 19, and appendRecord fills the matching rows first.
				ArrayList list = new ArrayList();
				if (lastCount > 0) {
					appendRecord();
					for (int i=0;i<lastCount; i++)
						list.add(i);
				}
				final ListAdapter adapter=new ListAdapter(list);
				proplistview.setAdapter(adapter);
			    proplistview.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	 				{
						// Clicks on the pending row at the end fall outside mRef and are ignored;
						// a data row opens PropDetail with its ref and cestate.
						if (position < mRef.size()) {
							Intent intent = new Intent(PropList.this, PropDetail.class);
							Bundle bundle = new Bundle();
							bundle.putString("ref",  mRef.get(position));
							bundle.putString("cestate", mCestate.get(position));
							intent.putExtras(bundle);
							startActivity(intent);
						}		
	 				}
				});
	        }
	    }
	}
	
	/**
	 * Money formats used by appendRecord: whole amounts with grouping, such as "$1,234", and three
	 * decimals, such as "$12.340".
	 */
	DecimalFormat amountFormat = new DecimalFormat("$#,##0");
	DecimalFormat amount3dFormat = new DecimalFormat("$#,##0.000");

	/**
	 * Last favourites string read by getView; it is re-read for each row drawn.
	 */
	String favoriteList = "";
}
