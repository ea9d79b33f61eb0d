/*
 * Shows one property listing and the actions around it. onChangeLocale inflates the screen and
 * starts InitTask. Its background step, downloadXML, fetches the listing XML for the ref from the
 * launching intent into String arrays indexed by the kName_ constants. Its UI step fills the
 * views, builds a pager over VR, video and photo media, and then requests the map. Sharing,
 * calling, WhatsApp, e-mail, mortgage and enquiry actions read those same arrays, so they expect
 * InitTask to have filled them first. Admin and agent logins are checked on background threads by
 * InitAuthTask and InitAgentAuthTask and kept in default SharedPreferences with a 30-minute
 * validity, and the map tab can add the device position from a single fused-location fix.
 */
package hk.obvotix.richland;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Implements the segment listener and the map callback itself, so onCheckedChanged serves both
 * segment groups and onMapReady receives the map requested in setUpMapIfNeeded.
 */
public class PropDetail extends ABActivity implements RadioGroup.OnCheckedChangeListener, OnMapReadyCallback {

    /**
     * Listing reference used in the download URL, share links and upload extras, and the estate
     * key recorded in the viewing history; both come from intent extras and stay null when the
     * intent has none.
     */
    private String pRef, pCestate;
    /**
     * The activity itself, kept so anonymous listeners and the AsyncTasks can pass it as a
     * Context.
     */
    private Activity activity;

    /**
     * Agent card values from the intent; a non-empty agentInfoUsrid switches the screen from the
     * listing's contact rows to the agent card and makes a granted phone permission dial the agent
     * instead of a listing contact.
     */
    private String agentInfoUsrid, agentInfoEngname, agentInfoPost, agentInfoEmail, agentInfoLicno, agentInfoPic1;

    /**
     * Container that receives one dot TextView per media page from setUiPageViewController; dots
     * and dotsCount are read again by the pager listener to move the highlight.
     */
    LinearLayout dotsLayout;
    private TextView[] dots;
    private int dotsCount;
    private static long pLastReloadTime;

    /**
     * Handles of the running tasks; each start creates a new instance because an AsyncTask can
     * only be executed once.
     */
    InitTask initTask;
    InitAuthTask initAuthTask;
    InitAgentAuthTask initAgentAuthTask;
    /**
     * segmentOption switches between the detail table and the map; photosegmentOption jumps the
     * pager to the first VR, video or photo page.
     */
    SegmentedRadioGroupColor segmentOption;
    SegmentedRadioGroupColor photosegmentOption;

    /**
     * Values of selectOption; they are final constants so the switches in onChangeLocale and
     * changeOption can use them as case labels.
     */
    final int optionDetail = 0;
    final int optionMap = 1;

    /**
     * Kept as a field so onChangeLocale re-checks the tab the user last picked when it rebuilds
     * the screen.
     */
    private int selectOption = optionDetail;

    /**
     * Favorites text read from preferences; the heart icon tests it with contains on the listing
     * ref, which is a substring match.
     */
    String favoriteList="";

    /**
     * Sent as nocache=1 in the detail URL when true and nocache=0 otherwise; it starts false.
     */
    boolean needsReloadActivity=false;

    // Detail
    private String[] dDetail;
    /**
     * Length of dDetail: one slot for each kName_ index from 0 to 42, so a new field needs a new
     * index below this count and the count raised with it.
     */
    final int detailFieldCount=43;

    /**
     * Each kName_ value is a fixed slot in dDetail; downloadXML writes the slot that matches a tag
     * name and every reader indexes with the same constant.
     */
    final int kName_Ref=0;
    final int kName_Stockno=1;
    final int kName_Update=2;
    final int kName_Usage=3;

    final int kName_District=4;
    final int kName_Street=5;
    final int kName_Cstreet=6;
    final int kName_Building=7;
    final int kName_Cbuilding=8;
    final int kName_Floor=9;
    final int kName_Block_no=10;

    final int kName_Gross=11;
    final int kName_Price=12;
    final int kName_Unitpriceg=13;
    final int kName_Rent=14;
    final int kName_Unitrentg=15;

    final int kName_Op=16;
    final int kName_Le=17;
    final int kName_Contact1=18;
    final int kName_Contact2=19;
    final int kName_Contact3=20;
    final int kName_Tel1=21;
    final int kName_Tel2=22;
    final int kName_Tel3=23;

    final int kName_Facing=24;
    final int kName_Layout=25;
    final int kName_Decoration=26;
    final int kName_Remark=27;

    /**
     * Coordinates stay strings until setUpMap parses them; the marker is only placed when both are
     * non-empty.
     */
    final int kName_Staticmap=28;
    final int kName_Latitude=29;
    final int kName_Longitude=30;

    final int kName_Webser=31;
    final int kName_Sysid=32;
    final int kName_Cbranch=33;

    final int kName_Saleable=34;
    final int kName_Unitprices=35;
    final int kName_Unitrents=36;

    final int kName_Dcode=37;
    final int kName_Hosprice=38;
    final int kName_Greenform=39;

    final int kName_Rooms=40;
    final int kName_Urate=41;
    final int kName_Relatename=42;

    /**
     * Per-media arrays sized by tag counts in downloadXML; each VR and video URL array must line
     * up index for index with its thumbnail array, since InitTask pairs them by position.
     */
    private String[] dLargephoto;
    private String[] dVr_url;
    private String[] dVr_thumbnail;
    private String[] dVideo_url;
    private String[] dVideo_thumbnail;

    /**
     * Merged pager data built in InitTask: image URL, target URL (empty for photos) and a type of
     * VR, VIDEO or PHOTO, grouped in that order of kinds.
     */
    private String[] dMediaPhoto;
    private String[] dMediaUrl;
    private String[] dMediaType;

    String[] dTnphoto;

    //Contact Info

    private String dContactInfo[][];
    /**
     * dContactInfo is indexed [field][contact]: row kName_Contact holds the dialog title text and
     * row kName_Tel the number, with one column per contact tag in the listing.
     */
    final int kName_Contact=0;
    final int kName_Tel=1;
    final int contactInfoFieldCount=2;
    /**
     * Counted up in downloadXML for each contact1 to contact3 tag and used as the column count of
     * dContactInfo.
     */
    int contactInfoCount= 0;
    /**
     * Column of dContactInfo that call() dials; it is set before each call so a retry after the
     * phone permission is granted dials the same contact.
     */
    int callNumber=0;

    //Transaction Item

    private String dTranItem[][];
    /**
     * dTranItem is indexed [row][field], one row per tran_item tag, with the kName_Tran_ values as
     * field indexes.
     */
    final int tranItemFieldCount=8;
    final int kName_Tran_ref=0;
    final int kName_Tran_input=1;
    final int kName_Tran_address=2;
    final int kName_Tran_floor=3;
    final int kName_Tran_blockno=4;
    final int kName_Tran_price=5;
    final int kName_Tran_gross=6;
    final int kName_Tran_year=7;


    /**
     * Number of tran_item tags; InitTask fills and shows this many transaction tables, which the
     * layout must provide under numbered ids.
     */
    int tranItemCount;

    //Number of items in the last download
    int lastCount=0;

    /**
     * Set when a login screen is opened; a failed check then shows a retry dialog once instead of
     * reopening the login screen straight away, and the flag is cleared after use.
     */
    private boolean showAuthDialog=false;

    /**
     * Menu selector set in showAlertDialogLoginOK from both login states; as a field it keeps its
     * last value between dialogs.
     */
    int statuscode;

    /**
     * Results of getLoginStatus for the admin login; LOGIN_OK_TIMEOUT means the stored signature
     * matched but more than AUTH_EFFECT_TIME has passed.
     */
    private static final int LOGIN_OK=1;
    private static final int LOGIN_OK_TIMEOUT=2;
    private static final int LOGIN_FAIL=3;

    /**
     * Results of getAgentLoginStatus, kept apart in value from the admin results.
     */
    private static final int AGENT_LOGIN_OK=11;
    private static final int AGENT_LOGIN_FAIL=13;

    /**
     * Request codes for onActivityResult; permission results arrive through a separate callback,
     * so 101 here does not clash with REQUEST_PERMISSIONS_PHONE_CALL.
     */
    private static final int LOGIN_ACTIVITY_REQUEST_CODE=100;
    private static final int AGENT_LOGIN_ACTIVITY_REQUEST_CODE=101;
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE=200;
    private static final int PHOTOGALLERY_ACTIVITY_REQUEST_CODE=300;
    private static final int UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE=400;
    private static final int UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE=500;
    private static final int ENQUIRY_ACTIVITY_REQUEST_CODE=600;

    /**
     * Preference key prefixes for admin login slots: slot n is stored under each prefix with n
     * appended, and this class only ever adds a new sysid in the first empty slot, so filled slots
     * have no gaps.
     */
    private static final String adminLoginSysid_Prefix="adminloginsysid_record";
    private static final String adminLoginPassword_Prefix="adminloginpassword_record";
    private static final String adminLoginLastAuthTime_Prefix="adminloginlastauthtime_record";
    private static final String adminLoginSid_Prefix="adminloginsid_record";

    /**
     * A single key rather than a slot prefix: only one agent login time is stored.
     */
    private static final String agentLoginLastAuthTime_Prefix="agentloginlastauthtime_record";

    /**
     * In-memory copy of the admin slot for the current listing's sysid; a LastAuthTime of 0 means
     * not yet loaded or logged out, which makes getLoginStatus read preferences again.
     */
    private String adminLogin_Sysid="";
    private String adminLogin_Password="";
    private long adminLogin_LastAuthTime=0;
    private String adminLogin_Sid="";

    /**
     * Password typed on the agent login screen and sent by getAgentXML; the time mirrors the
     * stored agent login time.
     */
    private String agentLogin_Password="";
    private long agentLogin_LastAuthTime=0;

    //Agent

    private static final int UPLOAD_FROM_CAMERA=1;
    /**
     * imageFrom values passed to the upload screen; they also choose the request code its result
     * comes back on.
     */
    private static final int UPLOAD_FROM_PHOTOGALLERY=2;

    /**
     * Mixed into the MD5 signature of an admin login, so a stored sid only matches when sysid,
     * password, time and this constant all agree.
     */
    private static final String AUTHCODE="M2Cf";
    /**
     * Both login kinds compare the milliseconds elapsed since their stored time against this
     * value.
     */
    private static final int AUTH_EFFECT_TIME=1800000; //Effective time - 30 minutes

    /**
     * Agent fields from getAgentXML, indexed by the kAgent_ constants; only the user id is
     * persisted, by saveAgentLogin.
     */
    private String[] dAgent;
    /**
     * Item labels for the agent contact dialog; only row 0 is passed to the dialog.
     */
    String[][] dAgentContact;

    /**
     * Length of dAgent, matching the six kAgent_ indexes 0 to 5.
     */
    final int agentFieldCount=6;

    final int kAgent_Usrid=0;
    final int kAgent_Chiname=1;
    final int kAgent_Engname=2;
    final int kAgent_Licno=3;
    final int kAgent_Mobile=4;
    final int kAgent_Email=5;

    /**
     * Display formats: areaFormat turns 1234.6 into 1,235, amountFormat 8500 into $8,500,
     * amount2dFormat 12.5 into $12.50 and amount3dFormat 6.5 into $6.500.
     */
    DecimalFormat areaFormat= new DecimalFormat("#,##0");
    DecimalFormat amountFormat= new DecimalFormat("$#,##0");
    DecimalFormat amount2dFormat= new DecimalFormat("$#,##0.00");
    DecimalFormat amount3dFormat= new DecimalFormat("$#,##0.000");

    /**
     * mMap stays null until onMapReady delivers it, and setUpMapIfNeeded uses that null to decide
     * whether to request the map.
     */
    SupportMapFragment mapFragment;
    private GoogleMap mMap;

    boolean gmapload=false;

    /**
     * Latest fix delivered to the callback in callCurrentLocation.
     */
    private Location currentLocation = null;

    /**
     * One downloader shared by every pager page and the agent photo.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();

    //view control-----------------------------
    View viewLoading2;
    //=================================================
    Marker mCurrLocationMarker;
    /**
     * Fused location client, created afresh by setUpMap and by callCurrentLocation before use.
     */
    FusedLocationProviderClient mFusedLocationClient;
    /**
     * Permission request codes handled in onRequestPermissionsResult; 998 is instead handed to the
     * location-settings resolution dialog.
     */
    static final int REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE=999;
    static final int REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE=998;
    static final int REQUEST_PERMISSIONS_PHONE_CALL=101;
    static final int REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE=102;
    /**
     * Kept as fields so the timeout runnable in callCurrentLocation can remove the same callback
     * that was registered.
     */
    private LocationCallback locationCallback;
    private LocationRequest locationRequest;
    /**
     * Number used by the WhatsApp button: the agent's post text with the Tel_WC label removed when
     * an agent is passed in, otherwise filled by downloadXML from the tel tags.
     */
    String whatsappno="";
    /**
     * Which media kinds exist and the pager index where each kind starts; set once in InitTask and
     * used to keep the media segment and the pager in step in both directions.
     */
    boolean hasVr=false;
    boolean hasVideo=false;
    boolean hasPhoto=false;
    int vrStartIndex=0;
    int videoStartIndex=0;
    int photoStartIndex=0;
    /**
     * True while the pager listener is checking a segment button, so onCheckedChanged ignores that
     * check instead of jumping the pager back to the start of the kind.
     */
    boolean skipViewPageChange=false;
    /**
     * Only records the activity reference; all screen setup happens in onChangeLocale.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity=this;
    }
    /**
     * Media segment buttons, each hidden until InitTask finds media of that kind.
     */
    RadioButton btnVr,btnVideo,btnPhoto;
    private ViewPager mViewPager;
    /**
     * Rebuilds the whole screen: inflates the layout, wires both segment groups, reads the intent
     * extras and starts a new InitTask, so every call downloads the listing again.
     */
    @Override
    public void onChangeLocale()
    {
        super.onChangeLocale();

        setContentView(R.layout.propdetail);

        TopBar.add(this, "PropDetail", Language.MyLocalizedString(this, R.string.Property_Detail));

        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);

        //Segment Control
        segmentOption = (SegmentedRadioGroupColor) findViewById(R.id.segmentOption);
        // Attaching the listener before check() lets the restored tab reach onCheckedChanged and
        // changeOption when the checked button changes.
        segmentOption.setOnCheckedChangeListener(this);

        switch(selectOption)
        {
            case optionDetail:
                segmentOption.check(R.id.btnDetail);
                break;
            case optionMap:
                segmentOption.check(R.id.btnMap);
                break;
        }
        btnVr=(RadioButton) findViewById(R.id.btnVr);
        btnVideo =(RadioButton) findViewById(R.id.btnVideo);
        btnPhoto=(RadioButton) findViewById(R.id.btnPhoto);
        photosegmentOption =(SegmentedRadioGroupColor) findViewById(R.id.photosegmentOption);
        photosegmentOption.setOnCheckedChangeListener(this);
        // Wrapper of the media segment, hidden as a whole when there is neither VR nor video.
        view_photosegment =findViewById(R.id.viewPhotosegment);
        Intent intent=getIntent();

        Bundle bdl = intent.getExtras();

        // Without extras every listing field stays null, and the download URL then carries
        // ref=null.
        if(bdl != null)
        {
            pRef=bdl.getString("ref", "");
            pCestate=bdl.getString("cestate", "");
            agentInfoUsrid=bdl.getString("usrid", "");
            agentInfoEngname=bdl.getString("engname", "");
            agentInfoPost=bdl.getString("post", "");
            agentInfoEmail=bdl.getString("email", "");
            agentInfoLicno=bdl.getString("licno", "");
            agentInfoPic1=bdl.getString("pic1", "");
            // The post text carries a localized telephone label; removing it leaves the bare
            // number, which downloadXML then keeps instead of the listing's own numbers.
            if(!agentInfoPost.equals("")){
                whatsappno=agentInfoPost.replace(Language.MyLocalizedString(this, R.string.Tel_WC), "");
            }
        }

        // A new task each time, because an AsyncTask instance can only be executed once.
        initTask = new InitTask();
        initTask.execute(this);

        // Overlay shown while callCurrentLocation waits for a fix.
        viewLoading2 = findViewById(R.id.layoutLoading2);
    }
    View view_photosegment;
    /**
     * Handles both segment groups, told apart by comparing the group reference.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(group !=null) {
            if (group == segmentOption) {
                switch (checkedId) {
                    case R.id.btnDetail:
                        selectOption = optionDetail;
                        break;

                    case R.id.btnMap:
                        selectOption = optionMap;
                        break;
                }

                // Runs for every check of the detail/map group, including the programmatic one
                // from onChangeLocale.
                changeOption();
            }
            else if(group== photosegmentOption){
                // A check made by the pager's own page listener is skipped; otherwise the pager
                // would jump to the first page of the kind the user had already scrolled into.
                if(skipViewPageChange)
                    return;
                switch(checkedId)
                {
                    case R.id.btnVr:
                        // mViewPager is still null when InitTask first checks a button, because
                        // the pager is assigned later in that method; the null tests make that
                        // early check do nothing.
                        if(mViewPager!=null) mViewPager.setCurrentItem(vrStartIndex);
                        break;
                    case R.id.btnVideo:
                        if(mViewPager!=null) mViewPager.setCurrentItem(videoStartIndex);
                        break;
                    case R.id.btnPhoto:
                        if(mViewPager!=null) mViewPager.setCurrentItem(photoStartIndex);
                        break;

                }
            }
        }

    }

    /**
     * Opens the enquiry screen with the listing ref and webser, read from dDetail, so it requires
     * InitTask to have filled that array.
     */
    public void enquiryOnClick(View view) {
        Intent intent = new Intent(this, PropEnquiry.class);

        Bundle bdl = new Bundle();
        bdl.putString("ref", dDetail[kName_Ref]);
        bdl.putString("webser", dDetail[kName_Webser]);
        intent.putExtras(bdl);
        startActivityForResult(intent, ENQUIRY_ACTIVITY_REQUEST_CODE);
    }

    /**
     * The hardware menu key opens the same menu as the share button and consumes the event; other
     * keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_MENU)
        {
            showMenu();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);

    }

    public void shareOnClick(View view) {
        showMenu();
    }

    /**
     * Picks the logged-in menu when the admin login is fully valid or the agent login is valid; an
     * admin login past its 30 minutes counts as not logged in here.
     */
    private void showMenu(){
        int loginStatus=getLoginStatus(adminLogin_Sysid); // Property Admin
        int agentLoginStatus=getAgentLoginStatus();       // Verify Agent
        if (loginStatus == LOGIN_OK || agentLoginStatus == AGENT_LOGIN_OK){
            showAlertDialogLoginOK();
        }else{
            showAlertDialogLoginFail();
        }
    }
    /**
     * Returns the admin login state for adminLogin_Sysid; the argument is only used to match
     * preference slots, while the empty test uses the field. Preferences are read only when the
     * cached time is 0, after which the cached fields are used as they stand.
     */
    private int getLoginStatus(String sysid) {
        if(adminLogin_Sysid.length() == 0) {
            return LOGIN_FAIL;
        }

        if(adminLogin_LastAuthTime == 0) {

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            int row = -1;
            // Linear scan over slots 0, 1, 2 and on: a non-empty slot that does not match
            // continues, while a match or the first empty slot ends it. Example: slots A, B, empty
            // with sysid B stops at slot 1; with sysid C it stops at slot 2 with no match.
            for(int i = -1; ;) {
                i++;

                String aSysid = sp.getString(adminLoginSysid_Prefix + i, "");

                if(aSysid.equals(sysid)) {
                    row = i;
                }
                else if(aSysid.length() > 0) {
                    continue;
                }
                else {
                    row = -1;
                }

                // Loads the matched slot into the cache; if that slot's time is 0 after a logout,
                // the next call scans again.
                if(row != -1) {
                    //find one
                    adminLogin_Password = sp.getString(adminLoginPassword_Prefix + i, "");
                    adminLogin_LastAuthTime = sp.getLong(adminLoginLastAuthTime_Prefix + i, 0);
                    adminLogin_Sid = sp.getString(adminLoginSid_Prefix + i, "");
                }
                break;
            }
        }

        if(adminLogin_LastAuthTime != 0) {
            // The signature is recomputed from the cached values; if the stored password, time or
            // sid do not produce the stored sid, the result is LOGIN_FAIL.
            String sid = adminLogin_Sysid + adminLogin_Password + adminLogin_LastAuthTime + AUTHCODE;
            sid = Utils.md5(sid);

            if(adminLogin_Sid.equals(sid)) {

                long now = System.currentTimeMillis();
                // Example: saved at 10:00:00 and checked at 10:31:00, the elapsed 1,860,000 ms
                // exceeds 1,800,000, so the timeout result is returned and the stored slot is left
                // as it is.
                if(now - adminLogin_LastAuthTime > AUTH_EFFECT_TIME) {
                    //Timeout
                    return LOGIN_OK_TIMEOUT;
                }

                //Continue
                return LOGIN_OK;
            }
        }
        return LOGIN_FAIL;
    }
    /**
     * Reads the agent user id and time from preferences on every call. Returns AGENT_LOGIN_OK only
     * when the time is non-zero, under 30 minutes old and a user id is stored; an expired or zero
     * time also clears the stored agent login.
     */
    private int getAgentLoginStatus(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String usrid=sp.getString("agentLoginUserid", "");
        agentLogin_LastAuthTime=sp.getLong(agentLoginLastAuthTime_Prefix, 0);
        if(agentLogin_LastAuthTime > 0){
            long now = System.currentTimeMillis();
            if(now - agentLogin_LastAuthTime > AUTH_EFFECT_TIME) {
                //Timeout
                removeAgentLogin();
                return AGENT_LOGIN_FAIL;
            } else {
                // With a recent time but no user id the result is a failure, and the stored time
                // is kept.
                if (usrid.length()>0) return AGENT_LOGIN_OK;
            }
        }else{
            removeAgentLogin();
        }
        return AGENT_LOGIN_FAIL;
    }
    /**
     * Menu for users without a valid login; item positions map straight to the switch cases, so
     * reordering the labels needs the cases reordered too.
     */
    private void showAlertDialogLoginFail(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Language.MyLocalizedString(activity, R.string.Please_select_item));

        String[] menuitem = new String[3];
        menuitem[0] = Language.MyLocalizedString(activity, R.string.Share_To_Friend);
        menuitem[1] = Language.MyLocalizedString(activity, R.string.Agent_Login_Share);
        menuitem[2] = Language.MyLocalizedString(activity, R.string.Cancel);
        builder.setItems(menuitem, new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                switch(which)
                {
                    case 0:
                        shareToFriend();
                        break;

                    case 1:
                        agentLogin();
                        break;

                    case 2:
                        dialog.dismiss();
                        break;
                }
            }

        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * True when the package manager reports any camera; this decides whether the take-photo item
     * is offered.
     */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY))
            // this device has a camera
            return true;
        else
            // no camera on this device
            return false;
    }
    /**
     * Re-checks both logins and maps them to statuscode: both valid gives LOGIN_FAIL, admin only
     * gives LOGIN_OK and agent only gives LOGIN_OK_TIMEOUT, so here the constants pick a menu
     * rather than report a login. When neither is valid, statuscode keeps its previous value.
     */
    private void showAlertDialogLoginOK(){
        int status1=getLoginStatus(adminLogin_Sysid);
        int status2=getAgentLoginStatus();
        boolean loginStatus1= status1 == LOGIN_OK ? true : false;
        boolean loginStatus2=status2 == AGENT_LOGIN_OK ? true : false;
        if (loginStatus1 & loginStatus2){
            statuscode=LOGIN_FAIL;
        } else if(loginStatus1) {
            statuscode=LOGIN_OK;
        } else if (loginStatus2){
            statuscode=LOGIN_OK_TIMEOUT;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(Language.MyLocalizedString(activity, R.string.Please_select_item));

        String[] menuitem;
        // Admin-only menu. The camera and no-camera variants shift every later item by one, so
        // each variant carries its own switch.
        if(statuscode == LOGIN_OK) {
            if (checkCameraHardware(this)) {
                menuitem = new String[5];
                // Fixed Chinese labels; in order: agent login and share listing, take photo,
                // choose from the phone photo album, log out, cancel.
                menuitem[0] = "代理登入 - 分享樓盤";
                menuitem[1] = "拍照";
                menuitem[2] = "從手機相片集中選取";
                menuitem[3] = "登出";
                menuitem[4] = "取消";
                builder.setItems(menuitem, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case 0:
                                agentLogin();
                                break;

                            case 1:
                                openCamera();
                                break;

                            case 2:
                                openPhotoGallery();
                                break;

                            case 3:
                                logout();
                                break;
                            case 4:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            }else{
                menuitem = new String[4];
                menuitem[0] = "代理登入 - 分享樓盤";
                menuitem[1] = "從手機相片集中選取";
                menuitem[2] = "登出";
                menuitem[3] = "取消";

                builder.setItems(menuitem, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case 0:
                                agentLogin();
                                break;

                            case 1:
                                openPhotoGallery();
                                break;

                            case 2:
                                logout();
                                break;

                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }

                });
            }
        }
        else if (statuscode == LOGIN_OK_TIMEOUT){
            // Agent-only menu: share, agent share, log out, cancel; shareToFriend and agentShare
            // send the same exportToText text.
            menuitem = new String[4];
            menuitem[0] = Language.MyLocalizedString(activity, R.string.Share_To_Friend);
            menuitem[1] = Language.MyLocalizedString(activity, R.string.Agent_Share);
            menuitem[2] = Language.MyLocalizedString(activity, R.string.Logout);
            menuitem[3] = Language.MyLocalizedString(activity, R.string.Cancel);

            builder.setItems(menuitem, new DialogInterface.OnClickListener(){

                public void onClick(DialogInterface dialog, int which) {
                    switch(which)
                    {
                        case 0:
                            shareToFriend();
                            break;

                        case 1:
                            agentShare();
                            break;

                        case 2:
                            logout();
                            break;
                        case 3:
                            dialog.dismiss();
                            break;
                    }
                }

            });
        }
        else if(statuscode == LOGIN_FAIL) {
            // Both logins valid: share plus the photo upload items, with the same camera-dependent
            // shift of item positions.
            if (checkCameraHardware(this)) {
                menuitem = new String[5];
                // Labels read share, take photo, choose from the phone photo album, log out,
                // cancel.
                menuitem[0] = "分享";
                menuitem[1] = "拍照";
                menuitem[2] = "從手機相片集中選取";
                menuitem[3] = "登出";
                menuitem[4] = "取消";
                builder.setItems(menuitem, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case 0:
                                agentShare();
                                break;

                            case 1:
                                openCamera();
                                break;

                            case 2:
                                openPhotoGallery();
                                break;

                            case 3:
                                logout();
                                break;
                            case 4:
                                dialog.dismiss();
                                break;
                        }
                    }
                });
            } else {
                menuitem = new String[4];
                menuitem[0] = "分享";
                menuitem[1] = "從手機相片集中選取";
                menuitem[2] = "登出";
                menuitem[3] = "取消";

                builder.setItems(menuitem, new DialogInterface.OnClickListener(){

                    public void onClick(DialogInterface dialog, int which) {
                        switch(which)
                        {
                            case 0:
                                agentShare();
                                break;

                            case 1:
                                openPhotoGallery();
                                break;

                            case 2:
                                logout();
                                break;

                            case 3:
                                dialog.dismiss();
                                break;
                        }
                    }

                });
            }
        }

        // If statuscode matched none of the branches, the builder has no items and the dialog
        // shows only its title.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Opens the login screen for the listing's branch; its result arrives under
     * LOGIN_ACTIVITY_REQUEST_CODE and starts the admin check.
     */
    private void login() {
        showAuthDialog=true;

        Intent intent = new Intent(this, AgentLogin.class);
        Bundle bdl = new Bundle();
        bdl.putString("cbranch", dDetail[kName_Cbranch]);
        intent.putExtras(bdl);
        startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
    }
    /**
     * Same login screen with an empty branch; its result starts the agent check through
     * getAgentXML.
     */
    private void agentLogin() {
        showAuthDialog=true;

        Intent intent = new Intent(this, AgentLogin.class);
        Bundle bdl = new Bundle();
        bdl.putString("cbranch", "");
        intent.putExtras(bdl);
        startActivityForResult(intent, AGENT_LOGIN_ACTIVITY_REQUEST_CODE);
    }
    /**
     * Clears both logins in memory and in preferences before confirming to the user.
     */
    private void logout() {
        removeAdminLogin();
        removeAgentLogin();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(Language.MyLocalizedString(this, R.string.You_have_been_successfully_logged_out));

        builder.setPositiveButton(Language.MyLocalizedString(this, R.string.OK), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Blanks the password, time and sid of the slot for adminLogin_Sysid but keeps the sysid key,
     * so the slot stays occupied, later scans walk past it, and a new login for the same sysid
     * reuses it.
     */
    private void removeAdminLogin() {
        adminLogin_Password = "";
        adminLogin_LastAuthTime = 0;
        adminLogin_Sid = "";

        // The in-memory fields are cleared even without a sysid, so a later getLoginStatus reads
        // preferences again.
        if(adminLogin_Sysid.length() == 0) {
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        int row = -1;
        // Same scan as getLoginStatus: stop at a match or at the first empty slot.
        for(int i = -1; ;) {
            i++;

            String sysid = sp.getString(adminLoginSysid_Prefix + i, "");

            if(sysid.equals(adminLogin_Sysid)) {
                row = i;
            }
            else if(sysid.length() > 0) {
                continue;
            }
            else {
                row = -1;
            }

            break;
        }

        if(row != -1) {
            //remove password
            SharedPreferences.Editor spe = sp.edit();

            spe.putString(adminLoginPassword_Prefix + row, "");
            spe.putLong(adminLoginLastAuthTime_Prefix + row, 0);
            spe.putString(adminLoginSid_Prefix + row, "");

            // apply writes in the background; the in-memory fields were already cleared, so the
            // current screen does not wait on it.
            spe.apply();
        }

    }
    /**
     * Resets the cached agent time and blanks both agent preference keys.
     */
    private void removeAgentLogin() {
        agentLogin_LastAuthTime = 0;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe=sp.edit();
        spe.putString("agentLoginUserid", "");
        spe.putLong(agentLoginLastAuthTime_Prefix, 0);
        spe.apply();

    }
    /**
     * Needs WRITE_EXTERNAL_STORAGE first; when the request is granted, onRequestPermissionsResult
     * calls this again. The camera app writes its picture to the file from getTempFile, and
     * onActivityResult rebuilds the same Uri to find it.
     */
    private void openCamera(){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
        }
        else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ///from the saved file generate the uri and pass to the camera app
            Uri fileUri = Uri.fromFile(getTempFile(this));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
    /**
     * Lets any app return an image through ACTION_GET_CONTENT; the chosen Uri arrives as
     * data.getData() in onActivityResult.
     */
    private void openPhotoGallery(){
        Intent intent2 = new Intent();
        intent2.setType("image/*");
        intent2.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent2, PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
    }
    /**
     * Returns the same path every time: temp.jpg in the app images folder on mounted external
     * storage, otherwise in the cache directory, creating the folder if needed. Each capture
     * therefore overwrites the previous one.
     */
    private File getTempFile(Context context){
        File imageFile;
        String storageState = Environment.getExternalStorageState();
        if(storageState.equals(Environment.MEDIA_MOUNTED)){
            File externalPath = new File(
                    Environment.getExternalStorageDirectory(),
                    context.getResources().getString(R.string.app_images_dir));
            imageFile = externalPath;
        }else{
            imageFile = context.getCacheDir();
        }
        if(!imageFile.exists()){
            imageFile.mkdirs();
        }
        ///create a temp file to save the captured image
        imageFile = new File(imageFile,"temp.jpg");

        return imageFile;
    }
    /**
     * Routes each request code: login results start the matching background check, camera and
     * gallery results go to the upload screen, and upload results reload the screen on success or
     * reopen the picker on cancel so another image can be chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == LOGIN_ACTIVITY_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {

                // data is used without a null test, so the login screen must return an Intent
                // together with RESULT_OK.
                Bundle bdl = data.getExtras();

                if(bdl != null) {
                    adminLogin_Password = bdl.getString("password");
                }

                startAuth();
            }
        }
        else if(requestCode == AGENT_LOGIN_ACTIVITY_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {

                Bundle bdl = data.getExtras();
                if(bdl != null) {
                    agentLogin_Password = bdl.getString("password");
                }
                startAgentAuth();
            }
        }
        else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                finishActivity(requestCode);
                Uri fileUri = Uri.fromFile(getTempFile(this));
                uploadImage(fileUri, UPLOAD_FROM_CAMERA);
            }
        }
        else if(requestCode == PHOTOGALLERY_ACTIVITY_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                Uri selectedImage = data.getData();
                uploadImage(selectedImage, UPLOAD_FROM_PHOTOGALLERY);
            }
        }
        else if(requestCode == UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                reloadActivity();
            }else if(resultCode == Activity.RESULT_CANCELED){
                openCamera();
            }
        }else if(requestCode == UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE){
            if(resultCode == Activity.RESULT_OK){
                reloadActivity();
            }else if(resultCode == Activity.RESULT_CANCELED){
                openPhotoGallery();
            }
        }
    }
    /**
     * Restarts with the same intent, keeping its extras, plus a reloadtime timestamp, then
     * finishes this instance, so the new instance downloads the listing again, uploaded photo
     * included.
     */
    private void reloadActivity(){
        Intent intent = getIntent();
        Bundle bdl = new Bundle();
        bdl.putLong("reloadtime", System.currentTimeMillis());
        intent.putExtras(bdl);
        startActivity(intent);
        finish();
    }
    /**
     * Passes the image Uri as a string with the listing ref and webser; the source picks the
     * request code, which decides whether a cancelled upload reopens the camera or the gallery.
     */
    private void uploadImage(Uri imagePath, int imageFrom){
        Intent intent = new Intent(this, PropDetailUploadPhoto.class);
        Bundle bdl = new Bundle();
        bdl.putString("imagePath", imagePath.toString());
        bdl.putInt("imageFrom", imageFrom);
        bdl.putString("ref", dDetail[kName_Ref]);
        bdl.putString("webser", dDetail[kName_Webser]);
        intent.putExtras(bdl);
        if(imageFrom == UPLOAD_FROM_CAMERA) {
            startActivityForResult(intent, UPLOADPHOTO_FROM_CAMERA_ACTIVITY_REQUEST_CODE);
        }else{
            startActivityForResult(intent, UPLOADPHOTO_FROM_PHOTOGALLERY_ACTIVITY_REQUEST_CODE);
        }
    }
    /**
     * Starts the admin check; InitAuthTask shows a progress dialog while checkAuth runs off the
     * main thread.
     */
    private void startAuth() {
        initAuthTask = new InitAuthTask();
        initAuthTask.execute(this);
    }
    private void startAgentAuth(){
        initAgentAuthTask = new InitAgentAuthTask();
        initAgentAuthTask.execute(this);
    }
    /**
     * Stamps the current time, signs sysid, password, time and AUTHCODE with MD5, and writes all
     * four into the slot for this sysid, or into the first empty slot when there is none. Example:
     * with slots A, B, empty, saving B overwrites slot 1 and saving C fills slot 2.
     */
    private void saveAdminLogin() {
        if(adminLogin_Sysid.length() == 0) {
            return;
        }

        adminLogin_LastAuthTime = System.currentTimeMillis();

        String sid = adminLogin_Sysid + adminLogin_Password + adminLogin_LastAuthTime + AUTHCODE;
        adminLogin_Sid = Utils.md5(sid);

        //------------------
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        int row = -1;
        int i = -1;
        // After the loop i is the matching slot or the first empty one, so row ends up as i in
        // both cases.
        for(;;) {
            i++;

            String aSysid = sp.getString(adminLoginSysid_Prefix + i, "");

            if(aSysid.equals(adminLogin_Sysid)) {
                //find one
                row = i;
                break;
            }
            if(aSysid.length() <= 0) {
                row = -1;
                break;
            }
        }

        if(row == -1) {
            //not found, use the first empty slot
            row = i;
        }

        SharedPreferences.Editor spe = sp.edit();

        spe.putString(adminLoginSysid_Prefix + row, adminLogin_Sysid);
        spe.putString(adminLoginPassword_Prefix + row, adminLogin_Password);
        spe.putLong(adminLoginLastAuthTime_Prefix + row, adminLogin_LastAuthTime);
        spe.putString(adminLoginSid_Prefix + row, adminLogin_Sid);

        spe.apply();
    }
    /**
     * Records the user id from getAgentXML and the current time; getAgentLoginStatus accepts them
     * for AUTH_EFFECT_TIME.
     */
    private void saveAgentLogin(){
        agentLogin_LastAuthTime = System.currentTimeMillis();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spe=sp.edit();
        spe.putString("agentLoginUserid", dAgent[kAgent_Usrid]);
        spe.putLong(agentLoginLastAuthTime_Prefix, agentLogin_LastAuthTime);
        spe.apply();

    }
    /**
     * Checks the admin password for adminLogin_Sysid through HTTPS basic authentication. The
     * server's trimmed reply must equal, ignoring case, an MD5 of a fixed prefix, the app's
     * agtcode and the sysid; a network error leaves the reply empty and is not told apart from a
     * wrong password. It blocks on the network, so it runs in InitAuthTask's background thread.
     */
    private boolean checkAuth() {
        String fullUrl = "https://s1.listing-service.example/agent/rss/adminlogin/?os=android&agtcode="+ getResources().getString(R.string.app_agtcode)+
                "&sysid=" + adminLogin_Sysid;

        HttpGet httpGet = new HttpGet(fullUrl);

        DefaultHttpClient httpClient =new DefaultHttpClient();

        String response="";

        try {
            httpClient.getCredentialsProvider().setCredentials(new AuthScope("s1.listing-service.example", 443), new UsernamePasswordCredentials("USERNAME_CBX2287", adminLogin_Password));

            HttpResponse httpResponse = httpClient.execute(httpGet);
            HttpEntity resEntity = httpResponse.getEntity();

            if (resEntity != null){
                response = EntityUtils.toString(resEntity).trim();
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        } finally {
            // Shutting down the connection manager in finally releases the client's connections
            // whether or not the request succeeded.
            httpClient.getConnectionManager().shutdown();

        }

        String outCode = "LOGIN_OK_B7v" + getResources().getString(R.string.app_agtcode) + adminLogin_Sysid;
        outCode = Utils.md5(outCode);

        if(response.equalsIgnoreCase(outCode)) {
            //Login OK
            return true;
        }

        //Login failed
        return false;
    }
    @Override
    public void onDestroy() 
    {
        super.onDestroy(); 
    }

    /**
     * Shows value, or, when value is empty, sets defaultValue and hides the view, so the default
     * is never seen; callers passing "--" get a hidden field, not a dash.
     */
    public void setTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
            tv.setVisibility(View.GONE);
        }
        else {
            tv.setText(value);
            tv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike setTextView, the row stays visible with the default when empty; the text is fitted to
     * 228 px by Utils.adjustTextSizeToFitPx, measured on value rather than on the default shown.
     */
    public void setContactTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 228, value);
    }

    /**
     * Transaction input cell, fitted to 90 px.
     */
    public void setTranInputTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 90, value);
    }

    /**
     * Address cell: no size fitting, so long addresses keep the layout's text size.
     */
    public void setTranAddressTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

    }

    /**
     * Floor cell fitted to 67 px; callers prepend the floor label, so value is never empty and the
     * default never shows.
     */
    public void setTranFloorTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 67, value);
    }

    /**
     * Unit cell fitted to 67 px; callers also prepend a label, so the default never shows.
     */
    public void setTranBlocknoTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 67, value);
    }

    /**
     * Gross area cell fitted to 67 px; shows "--" when the transaction has no area.
     */
    public void setTranGrossTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 67, value);
    }

    /**
     * Price cell fitted to 67 px; shows "--" when the transaction has no price.
     */
    public void setTranPriceTextView(int id, String value, String defaultValue)
    {
        TextView tv = (TextView) findViewById(id);

        if (value.length() == 0)
        {
            tv.setText(defaultValue);
        }
        else {
            tv.setText(value);
        }

        Utils.adjustTextSizeToFitPx(tv, 67, value);
    }

    /**
     * Confirms an action on contact column num: ct "T" asks to call, any other value asks to send
     * WhatsApp. OK sits on the negative button and Cancel on the positive one, so only the
     * negative listener acts. callNumber is set first so a permission prompt can retry the same
     * contact.
     */
    public void showAlertDialogContact(final String ct, final int num)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if(ct.equals("T")) {
            builder.setTitle(dContactInfo[kName_Contact][num] + "?");
        }else{
            builder.setTitle("Whatsapp "  + dContactInfo[kName_Contact][num] + "?");
        }

        builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                callNumber = num;
                if(ct.equals("T")) {
                    call();
                }else{
                    sendWhatsapp(dContactInfo[kName_Tel][callNumber]);
                }
            }

        });

        builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fixed-column variants for columns 0, 1 and 2; columns are packed in the order the contacts
     * were found, so column 1 is the second contact present, which may be contact3 when contact2
     * is missing, and the column must be below contactInfoCount.
     */
    public void showAlertDialogContact1(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(dContactInfo[kName_Contact][0] + "?");

        builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                callNumber = 0;
                call();
            }

        });

        builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAlertDialogContact2(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(dContactInfo[kName_Contact][1] + "?");

        builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                callNumber = 1;
                call();
            }

        });

        builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showAlertDialogContact3(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(dContactInfo[kName_Contact][2] + "?");

        builder.setNegativeButton(Language.MyLocalizedString(activity, R.string.OK), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                callNumber = 2;
                call();
            }

        });

        builder.setPositiveButton(Language.MyLocalizedString(activity, R.string.Cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Dialog for the agent card: strips the localized Email_WC and Tel_WC labels from the intent
     * values, then offers call only, or call and e-mail when an address remains that is neither
     * empty nor "--". Item 0 always calls and any other item opens an e-mail chooser.
     */
    private void showAlertDialogAgent(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(Language.MyLocalizedString(activity, R.string.Please_Select_Contact));

        final String email=agentInfoEmail.replace(Language.MyLocalizedString(activity, R.string.Email_WC), "");
        final String tel=agentInfoPost.replace(Language.MyLocalizedString(activity, R.string.Tel_WC), "");

        if(email.equals("--") || email.equals("")){
            dAgentContact = new String[1][1];
            dAgentContact[0][0] = Language.MyLocalizedString(activity, R.string.Call_Now);
        }
        else{
            dAgentContact = new String[2][2];
            dAgentContact[0][0] = Language.MyLocalizedString(activity, R.string.Call_Now);
            dAgentContact[0][1] = Language.MyLocalizedString(activity, R.string.Email_Contact);
        }
        // Only row 0 of dAgentContact supplies the items.
        builder.setItems(dAgentContact[0], new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                if (which==0){
                    callagent(tel);
                }else{
                    final String[] arrayEmail = {email};
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, arrayEmail);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(Intent.createChooser(intent, Language.MyLocalizedString(activity, R.string.Select_Email_App)));
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Does nothing when neither the intent nor the listing supplied a number.
     */
    public void showAlertDialogWhatsapp(View v){
        if(whatsappno.length()>0){
            sendWhatsapp(whatsappno);
        }
    }
    /**
     * Opens the WhatsApp send URL with 852 placed in front of tel and the URL-encoded summary as
     * text; for tel 91234567 the phone parameter becomes 85291234567. Any failure, including no
     * app for the link, is swallowed.
     */
    public void sendWhatsapp(String tel){
        try {
            String url = "https://api.whatsapp.com/send?phone="+"852" + tel + "&text="+URLEncoder.encode(exportWhatsappText(), "utf-8");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        } catch (Exception e){
        }
    }
    /**
     * Dials column callNumber of dContactInfo directly with ACTION_CALL; without CALL_PHONE it
     * only requests the permission, and onRequestPermissionsResult calls back here once it is
     * granted. An empty number does nothing.
     */
    public void call()
    {
        String tel = dContactInfo[kName_Tel][callNumber];

        if(!tel.equals("")){
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
            }else {
                try {
                    if (!tel.equals("")) {
                        Intent intent1 = new Intent(Intent.ACTION_CALL);
                        intent1.setData(Uri.parse("tel:" + tel));
                        startActivity(intent1);

                    }
                } catch (Exception e) {}
            }
        }

    }
    /**
     * Same flow for the agent number; after a permission grant the callback rebuilds the number
     * from agentInfoPost instead of reusing this argument.
     */
    public void callagent(String tel)
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, REQUEST_PERMISSIONS_PHONE_CALL);
        }else {
            try {
                if (!tel.equals("")) {
                    Intent intent1 = new Intent(Intent.ACTION_CALL);
                    intent1.setData(Uri.parse("tel:" + tel));
                    startActivity(intent1);

                }
            } catch (Exception e) {}
        }
    }
    //Read property detail XML
    public boolean downloadXML()
    {
        // Downloads and parses the detail XML on InitTask's background thread and returns false on
        // any exception. Arrays are first sized by counting each tag in the whole document, then
        // each child of every item is routed by tag name into its slot, and unknown tags are
        // ignored. lastCount keeps the number of item elements, which later decides whether the
        // screen shows a record.
        lastCount = 0;

        boolean result = true;
        int tmpcnt;
        int tnphotocnt=0;
        int largephotocnt=0;
        int vr_urlcnt=0;
        int vr_thumbnailcnt=0;
        int video_urlcnt=0;
        int video_thumbnailcnt=0;

        // needsReloadActivity becomes the nocache parameter: 1 for true, 0 for false.
        int nr=needsReloadActivity ? 1 : 0;
        try {
            URL url;
            // English uses its own endpoint; every other locale shares one endpoint with a lang
            // parameter.
            if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                url= new URL("https://api.listing-service.example/agent/rss/property_detail2v_en.php?tv=2&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef + "&nocache=" + nr);
            }else{
                url= new URL("https://api.listing-service.example/agent/rss/property_detail2v.php?tv=2&lang=" + Language.getLang(activity) + "&agtcode=" + getResources().getString(R.string.app_agtcode) + "&" + Utils.getDeviceInfoUrl(activity) + "&ref=" + pRef + "&nocache=" + nr);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                // Turning off external entities stops the parser from fetching outside resources
                // named in the document; a parser that rejects these features is left as it is and
                // parsing still goes ahead.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {}
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document;
            // try-with-resources closes the network stream even when parsing throws.
            try (InputStream stream = url.openStream()) {
                document = builder.parse(new InputSource(stream));
            }
            document.getDocumentElement().normalize();

            NodeList allNodes = document.getElementsByTagName("item");

            tmpcnt = allNodes.getLength();
            // Set before the fields are parsed, so an exception later still leaves the item count
            // here while the method returns false.
            lastCount = tmpcnt;

            //Detail table
            dDetail = new String[detailFieldCount];
            // Counting tags across the whole document gives each array its final size, so the
            // per-kind counters below stay within bounds for tags found inside item elements.
            dTnphoto = new String[document.getElementsByTagName("tnphoto").getLength()];
            dLargephoto = new String[document.getElementsByTagName("largephoto").getLength()];
            dVr_url= new String[document.getElementsByTagName("vr_url").getLength()];
            dVr_thumbnail=new String[document.getElementsByTagName("vr_thumbnail").getLength()];
            dVideo_url=new String[document.getElementsByTagName("video_url").getLength()];
            dVideo_thumbnail=new String[document.getElementsByTagName("video_thumbnail").getLength()];

            //Transaction Item
            tranItemCount=(document.getElementsByTagName("tran_item").getLength());
            // One row per tran_item; tranItemField below is the next row to fill.
            dTranItem = new String[tranItemCount][tranItemFieldCount];
            int tranItemField=0;
            for(int s = 0; s < tmpcnt; s++) {
                Node firstNode = allNodes.item(s);
                NodeList childNodes = firstNode.getChildNodes();

                for(int i = 0; i < childNodes.getLength(); i++) {
                    Node fieldNode = childNodes.item(i);

                    //Detail name
                    final String fieldName = fieldNode.getNodeName();

                    // Tag names compare case-insensitively; a repeated tag overwrites the earlier
                    // value in dDetail.
                    if(fieldName.equalsIgnoreCase("ref")) {
                        dDetail[kName_Ref] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("stockno")) {
                        dDetail[kName_Stockno] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("webser")) {
                        dDetail[kName_Webser] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("sysid")) {
                        dDetail[kName_Sysid] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("cbranch")) {
                        dDetail[kName_Cbranch] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("update")) {
                        dDetail[kName_Update] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("usage")) {
                        dDetail[kName_Usage] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("dcode")) {
                        dDetail[kName_Dcode] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("district")) {
                        dDetail[kName_District] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("street")) {
                        dDetail[kName_Street] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("cstreet")) {
                        dDetail[kName_Cstreet] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("building")) {
                        dDetail[kName_Building] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("cbuilding")) {
                        dDetail[kName_Cbuilding] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("floor")) {
                        dDetail[kName_Floor] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("block_no")) {
                        dDetail[kName_Block_no] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("gross")) {
                        dDetail[kName_Gross] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("saleable")) {
                        dDetail[kName_Saleable] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("price")) {
                        dDetail[kName_Price] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("hosprice")) {
                        dDetail[kName_Hosprice] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("greenform")) {
                        dDetail[kName_Greenform] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("unitpriceg")) {
                        dDetail[kName_Unitpriceg] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("unitprices")) {
                        dDetail[kName_Unitprices] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("rent")) {
                        dDetail[kName_Rent] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("unitrentg")) {
                        dDetail[kName_Unitrentg] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("unitrents")) {
                        dDetail[kName_Unitrents] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("op")) {
                        dDetail[kName_Op] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("le")) {
                        dDetail[kName_Le] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("contact1")) {
                        dDetail[kName_Contact1] = fieldNode.getTextContent().trim();
                        // Counts contact tags, empty ones included, for the width of dContactInfo;
                        // InitTask only fills columns for non-empty contacts.
                        contactInfoCount++;
                    }
                    else if(fieldName.equalsIgnoreCase("contact2")) {
                        dDetail[kName_Contact2] = fieldNode.getTextContent().trim();
                        contactInfoCount++;
                    }
                    else if(fieldName.equalsIgnoreCase("contact3")) {
                        dDetail[kName_Contact3] = fieldNode.getTextContent().trim();
                        contactInfoCount++;
                    }
                    else if(fieldName.equalsIgnoreCase("tel1")) {
                        dDetail[kName_Tel1] = fieldNode.getTextContent().trim();
                        // whatsappno takes each tel value while it is still empty, so an empty
                        // tel1 lets tel2 and then tel3 supply it, and an agent number from the
                        // intent is never replaced.
                        if(whatsappno.equals("")){
                            whatsappno=dDetail[kName_Tel1];
                        }
                    }
                    else if(fieldName.equalsIgnoreCase("tel2")) {
                        dDetail[kName_Tel2] = fieldNode.getTextContent().trim();
                        if(whatsappno.equals("")){
                            whatsappno=dDetail[kName_Tel2];
                        }
                    }
                    else if(fieldName.equalsIgnoreCase("tel3")) {
                        dDetail[kName_Tel3] = fieldNode.getTextContent().trim();
                        if(whatsappno.equals("")){
                            whatsappno=dDetail[kName_Tel3];
                        }
                    }
                    else if(fieldName.equalsIgnoreCase("facing")) {
                        dDetail[kName_Facing] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("layout")) {
                        dDetail[kName_Layout] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("decoration")) {
                        dDetail[kName_Decoration] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("rooms")) {
                        dDetail[kName_Rooms] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("urate")) {
                        dDetail[kName_Urate] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("remark")) {
                        dDetail[kName_Remark] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("relatename")) {
                        dDetail[kName_Relatename] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("staticmap")) {
                        dDetail[kName_Staticmap] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("latitude")) {
                        dDetail[kName_Latitude] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("longitude")) {
                        dDetail[kName_Longitude] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("tnphoto")) {
                        // Repeatable tags append at the next index of their own array.
                        dTnphoto[tnphotocnt] = fieldNode.getTextContent().trim();
                        tnphotocnt ++;
                    }
                    else if(fieldName.equalsIgnoreCase("largephoto")) {
                        dLargephoto[largephotocnt] = fieldNode.getTextContent().trim();
                        largephotocnt ++;
                    }
                    else if(fieldName.equalsIgnoreCase("vr_url")) {
                        dVr_url[vr_urlcnt] = fieldNode.getTextContent().trim();
                        vr_urlcnt++;
                    }
                    else if(fieldName.equalsIgnoreCase("vr_thumbnail")) {
                        dVr_thumbnail[vr_thumbnailcnt] = fieldNode.getTextContent().trim();
                        vr_thumbnailcnt++;
                    }
                    else if(fieldName.equalsIgnoreCase("video_url")) {
                        dVideo_url[video_urlcnt] = fieldNode.getTextContent().trim();
                        video_urlcnt++;
                    }
                    else if(fieldName.equalsIgnoreCase("video_thumbnail")) {
                        dVideo_thumbnail[video_thumbnailcnt] = fieldNode.getTextContent().trim();
                        video_thumbnailcnt++;
                    }
                    else if(fieldName.equalsIgnoreCase("tran_item")) {
                        // Each tran_item fills one dTranItem row from its own child tags.
                        NodeList tranItemNodes = fieldNode.getChildNodes();
                        for(int j = 0; j < tranItemNodes.getLength(); j++){
                            Node tranitemNode = tranItemNodes.item(j);
                            final String tranitemName=tranitemNode.getNodeName();
                            if(tranitemName.equalsIgnoreCase("tran_ref")) {
                                dTranItem[tranItemField][kName_Tran_ref] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_input")) {
                                dTranItem[tranItemField][kName_Tran_input] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_address")) {
                                dTranItem[tranItemField][kName_Tran_address] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_floor")) {
                                dTranItem[tranItemField][kName_Tran_floor] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_blockno")) {
                                dTranItem[tranItemField][kName_Tran_blockno] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_price")) {
                                dTranItem[tranItemField][kName_Tran_price] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_gross")) {
                                dTranItem[tranItemField][kName_Tran_gross] = tranitemNode.getTextContent().trim();
                            }
                            else if(tranitemName.equalsIgnoreCase("tran_year")) {
                                dTranItem[tranItemField][kName_Tran_year] = tranitemNode.getTextContent().trim();
                            }

                        }
                        // Missing sub-fields become empty strings so InitTask can call length() on
                        // every cell.
                        for(int k = 0; k < tranItemFieldCount; k++)
                            if(dTranItem[tranItemField][k] == null)
                                dTranItem[tranItemField][k] = "";
                        // Moves to the next row only after a tran_item has been read in full.
                        tranItemField++;
                    }

                }
            }

            //Fill in default value
            for(int i = 0; i < detailFieldCount; i++)
                if(dDetail[i] == null) dDetail[i] = "";



        } catch (Exception e) {
                        // Any network, parse or index error ends here and the method reports
                        // false; InitTask then shows the connection-failed dialog.
                        System.out.println("XML Pasing Excpetion = " + e);
            result = false;

        }

        return result;
    }
    /**
     * Looks up an agent by password on a background thread: sends the URL-encoded password, reads
     * the children of agent elements into dAgent, sets missing fields to empty and succeeds only
     * when a user id came back. A null password goes out as the text null, since String.valueOf
     * turns null into that word.
     */
    public boolean getAgentXML(){
        lastCount = 0;

        boolean result = false;

        try {
            URL url = new URL("https://api.listing-service.example/agency/rss/agent_login.php?pwd=" + URLEncoder.encode(String.valueOf(agentLogin_Password), "UTF-8"));

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities
            try {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {}
            DocumentBuilder builder = factory.newDocumentBuilder();

            Document document;
            try (InputStream stream = url.openStream()) {
                document = builder.parse(new InputSource(stream));
            }
            document.getDocumentElement().normalize();

            // If several agent elements come back, later ones overwrite the fields of earlier
            // ones.
            NodeList allNodes = document.getElementsByTagName("agent");

            int tmpcnt = allNodes.getLength();

            //Agent fields
            dAgent = new String[agentFieldCount];

            for(int s = 0; s < tmpcnt; s++) {
                Node firstNode = allNodes.item(s);
                NodeList childNodes = firstNode.getChildNodes();

                for(int i = 0; i < childNodes.getLength(); i++) {
                    Node fieldNode = childNodes.item(i);

                    //Field name
                    final String fieldName = fieldNode.getNodeName();

                    if(fieldName.equalsIgnoreCase("usrid")) {
                        dAgent[kAgent_Usrid] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("engname")) {
                        dAgent[kAgent_Engname] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("chiname")) {
                        dAgent[kAgent_Chiname] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("licno")) {
                        dAgent[kAgent_Licno] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("mobile")) {
                        dAgent[kAgent_Mobile] = fieldNode.getTextContent().trim();
                    }
                    else if(fieldName.equalsIgnoreCase("email")) {
                        dAgent[kAgent_Email] = fieldNode.getTextContent().trim();
                    }

                }
            }

            //Fill in default value
            for(int i = 0; i < agentFieldCount; i++)
                if(dAgent[i] == null) dAgent[i] = "";

            // Success hinges on usrid alone; saveAgentLogin stores it as the agent login.
            if(!dAgent[kAgent_Usrid].equals("")) {
                result = true;
            }
        } catch (Exception e) {
                        System.out.println("XML Pasing Excpetion = " + e);
        }

        return result;
    }
    /**
     * Opens the mortgage calculator with the raw price string from the XML, not the formatted one.
     */
    public void mortcal(View v){
        Intent intent = new Intent(activity, MortCalEx.class);
        Bundle bdl = new Bundle();
        bdl.putString("price", dDetail[kName_Price]);
        intent.putExtras(bdl);
        startActivity(intent);
    }
    /**
     * Same calculator, fed with the hosprice value instead.
     */
    public void mortcal2(View v){
        Intent intent = new Intent(activity, MortCalEx.class);
        Bundle bdl = new Bundle();
        bdl.putString("price", dDetail[kName_Hosprice]);
        intent.putExtras(bdl);
        startActivity(intent);
    }
    ///----
    public void savePropHis(String cestate) {
        // Keeps a most-recent-first history of estate keys in prophis_record0 to prophis_record9;
        // an empty key is not recorded.
        if(cestate.length() <= 0) return;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);

        final String propHisKey_prefix = "prophis_record";


        int row = -1;
        // The first empty slot among 0 to 8 is where the shift will stop; with all nine full the
        // shift reaches slot 9 and its old value is dropped.
        for(int i = 0; i < 9; i++) {
            String prop = sp.getString(propHisKey_prefix + i, "");

            if(prop.length() == 0) {
                row = i;
                break;
            }
        }

        if(row == -1) row = 9;

        // If the key is already in slots 0 to 8, only the entries above it move down, which
        // removes the duplicate. Example: A, B, C saving B gives B, A, C, and saving D gives D, A,
        // B, C.
        for(int i = 0; i < 9; i++) {
            String prop = sp.getString(propHisKey_prefix + i, "");

            if(prop.equals(cestate)) {
                row = i;
                break;
            }
        }

        //Move up
        SharedPreferences.Editor spe = sp.edit();

        // Reads come from the stored values, not the pending edits, because the editor only writes
        // on apply; each slot therefore receives its upper neighbour's original value.
        for(int i = row; i >= 1; i--) {
            String prop = sp.getString(propHisKey_prefix + (i - 1), "");
            spe.putString(propHisKey_prefix + i, prop);
        }

        //Set first
        spe.putString(propHisKey_prefix + 0, cestate);

        spe.apply();
    }

    /**
     * Shows either the detail table or the map container according to selectOption.
     */
    public void changeOption() {

        final View tableDetail = findViewById(R.id.layoutDetail);
        final View layoutMap = findViewById(R.id.layoutMap);

        tableDetail.setVisibility(View.GONE);

        switch(selectOption)
        {
            case optionDetail:
                tableDetail.setVisibility(View.VISIBLE);
                layoutMap.setVisibility(View.GONE);
                break;

            case optionMap:
                layoutMap.setVisibility(View.VISIBLE);
                tableDetail.setVisibility(View.GONE);
                break;

        }
    }
    /**
     * Shares the text from exportToText through the system chooser.
     */
    public void agentShare() {
        final String text = exportToText();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, Language.MyLocalizedString(activity, R.string.Share_via)));
    }
    /**
     * Builds the shared text: a localized heading, the first non-empty building or street name in
     * locale order, areas, price and rent, then a detail link with the listing ref. The link gets
     * &blog= with the URL-encoded stored agent id, or the intent's agent id when no agent is
     * logged in. Numbers go through Double.parseDouble, so a non-numeric value throws out of this
     * method.
     */
    public String exportToText()
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String agtid = sp.getString("agentLoginUserid", "");
        if(agtid.equals(""))
            agtid = agentInfoUsrid;

        String text;

        text = Language.MyLocalizedString(this, R.string.Richland_Property_Agency) + "\n";

        String internal = "";

        // English prefers English names in the order building, street, Chinese building, Chinese
        // street; other locales swap the two languages.
        if(Language.getLocale(activity).equals(Locale.ENGLISH)) {
            if (dDetail[kName_Building].length() != 0) {
                internal = dDetail[kName_Building];
            }
            if (internal.length() == 0 && dDetail[kName_Street].length() != 0) {
                internal = dDetail[kName_Street];
            }
            if (internal.length() == 0 && dDetail[kName_Cbuilding].length() != 0) {
                internal = dDetail[kName_Cbuilding];
            }
            if (internal.length() == 0 && dDetail[kName_Cstreet].length() != 0) {
                internal = dDetail[kName_Cstreet];
            }
        }
        else{
            if (dDetail[kName_Cbuilding].length() != 0) {
                internal = dDetail[kName_Cbuilding];
            }
            if (internal.length() == 0 && dDetail[kName_Cstreet].length() != 0) {
                internal = dDetail[kName_Cstreet];
            }
            if (internal.length() == 0 && dDetail[kName_Building].length() != 0) {
                internal = dDetail[kName_Building];
            }
            if (internal.length() == 0 && dDetail[kName_Street].length() != 0) {
                internal = dDetail[kName_Street];
            }
        }

        text += internal + "\n";

        if(dDetail[kName_Gross].length() != 0){
            Double grossarea = Double.parseDouble(dDetail[kName_Gross]);
            text += Language.MyLocalizedString(activity, R.string.Gross_Area_CO) + areaFormat.format(grossarea) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if(dDetail[kName_Saleable].length() != 0){
            Double saleable = Double.parseDouble(dDetail[kName_Saleable]);
            text += Language.MyLocalizedString(activity, R.string.Saleable_Area_CO) + areaFormat.format(saleable) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if(dDetail[kName_Price].length() != 0){
            Double price = Double.parseDouble(dDetail[kName_Price]);
            // Example: a price of 650 in English becomes 6.5 and reads $6.500 followed by the
            // Million text; other locales show $650 followed by the _10T text.
            if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                price=price*0.01;
                text += Language.MyLocalizedString(activity, R.string.Price_CO) + amount3dFormat.format(price) + " " + Language.MyLocalizedString(activity, R.string.Million) + "\n";
            }else{
                text += Language.MyLocalizedString(activity, R.string.Price_CO) + amountFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T) + "\n";
            }
        }

        if(dDetail[kName_Rent].length() != 0){
            Double rent = Double.parseDouble(dDetail[kName_Rent]);
            text += Language.MyLocalizedString(activity, R.string.Rent_CO) + amountFormat.format(rent) + "\n";
        }

        // English links point at the eng/ path of the site.
        String lang="";
        if(Language.getLocale(activity).equals(Locale.ENGLISH)) {
            lang="eng/";
        }
        text += Language.MyLocalizedString(activity, R.string.Detail_CO) + "http://www.agency-site.example/"+lang+"special_prop_detail.php?ref=" + pRef;

        if(!agtid.equals(""))
        {
            String agtid2 = agtid;
            try {
                agtid2 = URLEncoder.encode(agtid, "UTF-8");
            } catch (Exception e) {
                agtid2 = agtid;
            }
            text += ("&blog=" + agtid2);
        }
        return text;
    }
    /**
     * Same summary as exportToText with a stock number line added and no agent tag on the link;
     * used as the WhatsApp message.
     */
    public String exportWhatsappText()
    {
        String text;

        text = Language.MyLocalizedString(activity, R.string.Richland_Property_Agency) + "\n";
        text += Language.MyLocalizedString(activity, R.string.Ref_DT__CO) + dDetail[kName_Stockno] + "\n";

        String internal = "";

        if(Language.getLocale(activity).equals(Locale.ENGLISH)) {
            if (dDetail[kName_Building].length() != 0) {
                internal = dDetail[kName_Building];
            }
            if (internal.length() == 0 && dDetail[kName_Street].length() != 0) {
                internal = dDetail[kName_Street];
            }
            if (internal.length() == 0 && dDetail[kName_Cbuilding].length() != 0) {
                internal = dDetail[kName_Cbuilding];
            }
            if (internal.length() == 0 && dDetail[kName_Cstreet].length() != 0) {
                internal = dDetail[kName_Cstreet];
            }
        }
        else{
            if (dDetail[kName_Cbuilding].length() != 0) {
                internal = dDetail[kName_Cbuilding];
            }
            if (internal.length() == 0 && dDetail[kName_Cstreet].length() != 0) {
                internal = dDetail[kName_Cstreet];
            }
            if (internal.length() == 0 && dDetail[kName_Building].length() != 0) {
                internal = dDetail[kName_Building];
            }
            if (internal.length() == 0 && dDetail[kName_Street].length() != 0) {
                internal = dDetail[kName_Street];
            }
        }

        text += internal + "\n";

        if(dDetail[kName_Gross].length() != 0){
            Double grossarea = Double.parseDouble(dDetail[kName_Gross]);
            text += Language.MyLocalizedString(activity, R.string.Gross_Area_CO) + areaFormat.format(grossarea) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if(dDetail[kName_Saleable].length() != 0){
            Double saleable = Double.parseDouble(dDetail[kName_Saleable]);
            text += Language.MyLocalizedString(activity, R.string.Saleable_Area_CO) + areaFormat.format(saleable) + Language.MyLocalizedString(activity, R.string.sq_ft) + "\n";
        }

        if(dDetail[kName_Price].length() != 0){
            Double price = Double.parseDouble(dDetail[kName_Price]);
            if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                price=price*0.01;
                text += Language.MyLocalizedString(activity, R.string.Price_CO) + amount3dFormat.format(price) + " " + Language.MyLocalizedString(activity, R.string.Million) + "\n";
            }else{
                text += Language.MyLocalizedString(activity, R.string.Price_CO) + amountFormat.format(price) + Language.MyLocalizedString(activity, R.string._10T) + "\n";
            }
        }

        if(dDetail[kName_Rent].length() != 0){
            Double rent = Double.parseDouble(dDetail[kName_Rent]);
            text += Language.MyLocalizedString(this, R.string.Rent_CO) + amountFormat.format(rent) + "\n";
        }

        String lang="";
        if(Language.getLocale(activity).equals(Locale.ENGLISH)) {
            lang="eng/";
        }
        text += Language.MyLocalizedString(this, R.string.Detail_CO) + "http://www.agency-site.example/"+lang+"special_prop_detail.php?ref=" + pRef;
        return text;
    }
    /**
     * Same text and chooser as agentShare.
     */
    public void shareToFriend() {
        final String text = exportToText();
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, Language.MyLocalizedString(this, R.string.Share_via)));
    }
    //For View Pager
    class SamplePagerAdapter extends PagerAdapter
    {

        /**
         * Holds only the most recently created page image; each page's click listener works from
         * its own position instead.
         */
        ImageView img;

        /**
         * One page per merged media entry; InitTask builds dMediaPhoto before it sets this
         * adapter.
         */
        @Override
        public int getCount()
        {
            return dMediaPhoto.length;
        }



        /**
         * Inflates a page, adds a new ImageView for its media and shows the VR or play icon by
         * type; loading starts at once, with the page's loading overlay stored as the image's tag.
         * Tapping a photo opens the photo viewer on the large photos, while tapping VR or video
         * opens the link in the web viewer.
         */
        @Override
        public View instantiateItem(ViewGroup container, final int position)
        {
            Log.d("debug", "====== cc = " + position);
            ViewGroup vg = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.photopageritem, null);
            img = new ImageView(container.getContext());

            View layoutLoading = vg.findViewById(R.id.layoutLoading);
            View iconplay = vg.findViewById(R.id.imageIconPlay);
            View iconvr=vg.findViewById(R.id.imageIconVR);
            img.setTag(layoutLoading);

            imageDownloader.download(dMediaPhoto[position], img);
            if(dMediaType[position].equalsIgnoreCase("VR")){
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iconvr.setVisibility(View.VISIBLE);
            }else if(dMediaType[position].equalsIgnoreCase("VIDEO")){
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                iconplay.setVisibility(View.VISIBLE);
            }else if(dMediaType[position].equalsIgnoreCase("PHOTO")) {
                img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            img.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    if(dMediaType[position].equalsIgnoreCase("PHOTO")) {
                        Intent intent = new Intent(PropDetail.this, PhotoViewerV2.class);

                        Bundle bdl = new Bundle();
                        bdl.putStringArray("photo", dLargephoto);
                        // Photos are the last kind in the merged list, so subtracting the
                        // non-photo count gives the index in dLargephoto. Example: 1 VR, 2 videos
                        // and 4 photos make 7 pages, and page 4 maps to photo 4 - (7 - 4) = 1.
                        bdl.putInt("thisposition", position - (dMediaPhoto.length - dLargephoto.length));
                        intent.putExtras(bdl);
                        startActivity(intent);
                    }else{
                        openVideo(dMediaUrl[position],dMediaType[position]);
                    }
                }
            });
            // The image is added before the overlays are raised, so the icons and loading view end
            // up drawn above it.
            vg.addView(img, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            iconplay.bringToFront();
            iconvr.bringToFront();
            layoutLoading.bringToFront();

            container.addView(vg, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return vg;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // instantiateItem returns the page view itself, so the object removed here is that
            // view.
            container.removeView((View)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

    }
    /**
     * Adds one clickable bullet per media page that jumps to its page, highlights the first and
     * writes 1/N into the header. Any exception is swallowed, leaving the dots as far as they got.
     */
    private void setUiPageViewController() {
        try{
            dotsLayout = (LinearLayout) findViewById(R.id.photoPagerCountDots);
            dotsCount=dMediaPhoto.length;
            dots = new TextView[dotsCount];
            for (int i = 0; i < dotsCount; i++) {
                dots[i] = new TextView(activity);
                dots[i].setText(Html.fromHtml("&#8226;"));
                dots[i].setTextSize(30);
                dots[i].setTextColor(getResources().getColor(R.color.dotUnSelectColor));
                dots[i].setClickable(true);
                final int pageIndex=i;
                dots[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mViewPager.setCurrentItem(pageIndex,true);
                    }
                });
                dotsLayout.addView(dots[i]);
            }
            // Page 0 is highlighted at setup, matching setCurrentItem(0) in InitTask.
            dots[0].setTextColor(getResources().getColor(R.color.dotSelectColor));
            ((TextView)findViewById(R.id.textHeaderPhotono)).setText("1/"+dotsCount);
        }catch (Exception e){}
    }

    /**
     * Opens a VR or video link in the in-app web viewer titled with the VR or Video string; other
     * types get an empty title.
     */
    public void openVideo(String url,String type){
        Intent intent= new Intent(this, WebViewer.class);
        Bundle bdl= new Bundle();
        String title="";
        if(type.equalsIgnoreCase("VR")){
            title=getResources().getString(R.string.VR);
        }else if(type.equalsIgnoreCase("VIDEO")){
            title=getResources().getString(R.string.Video);
        }
        bdl.putString("title", title);
        bdl.putString("link", url);
        intent.putExtras(bdl);
        startActivity(intent);
    }

    /**
     * Stores the map once it is ready and places the listing marker.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (googleMap != null) {
            mMap = googleMap;
            setUpMap();
        }
    }
    /**
     * Requests the map asynchronously the first time; later calls reuse the stored map.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        } else {
            setUpMap();
        }
    }

    /**
     * Places a marker at the listing's coordinates, titled with the building name for the locale,
     * and zooms to level 18; with either coordinate empty the map keeps its default view. It also
     * creates the fused location client.
     */
    public void setUpMap() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        // The single & evaluates both lengths; both fields are non-null after downloadXML fills in
        // defaults.
        if(dDetail[kName_Latitude].length() > 0 & dDetail[kName_Longitude].length() > 0) {
            double lat = Double.parseDouble(dDetail[kName_Latitude]);
            double lng = Double.parseDouble(dDetail[kName_Longitude]);
            LatLng position = new LatLng(lat,lng);
            if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                mMap.addMarker(new MarkerOptions().position(position).title(dDetail[kName_Building]));
            }else{
                mMap.addMarker(new MarkerOptions().position(position).title(dDetail[kName_Cbuilding]));
            }
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 18f));

        }
    }
    /**
     * Opens Street View at the listing's coordinates in the Google Maps app; without that app
     * startActivity throws and a toast asks to install it.
     */
    public void streetview(View v){
        try {
            Uri streetViewUri = Uri.parse("google.streetview:cbll="+dDetail[kName_Latitude]+","+dDetail[kName_Longitude]+"&cbp=1,0,0,0,1.0");

            // Open Google Street View in the Google Maps app
            Intent streetViewIntent = new Intent(Intent.ACTION_VIEW, streetViewUri);
            streetViewIntent.setPackage("com.google.android.apps.maps");
            startActivity(streetViewIntent);
        }catch (Exception e){
            Toast.makeText(this, Language.MyLocalizedString(this, R.string.Please_Install_Google_Map), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the current position if fine location is granted; otherwise it asks and resumes from
     * onRequestPermissionsResult.
     */
    public void goCurrentLocation(View view){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callCurrentLocation();
        }else {
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE);
        }
    }

    /**
     * Uses the framework Activity.requestPermissions, whose result still arrives in
     * onRequestPermissionsResult.
     */
    private void requestPermission(String permission, int requestCode) {
        requestPermissions(new String[]{permission}, requestCode);
    }

    /**
     * Asks for a single high-accuracy fix. Alongside, it checks location settings and shows the
     * system resolution dialog when one is offered; the fix request goes ahead either way. An
     * 8-second timer shows a failure toast, hides the loading overlay and removes the request
     * unless a fix arrives first and cancels it.
     */
    private void callCurrentLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        locationRequest = LocationRequest.create();
        // setNumUpdates(1) ends the request after the first result, so the callback runs at most
        // once per call.
        locationRequest.setInterval(1000);
        locationRequest.setNumUpdates(1);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);
            builder.addLocationRequest(locationRequest);
            Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());
            task.addOnSuccessListener(activity, new OnSuccessListener <LocationSettingsResponse> () {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                }
            });
            task.addOnFailureListener(activity, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    // Only RESOLUTION_REQUIRED leads to a dialog; other settings failures are left
                    // alone.
                    if (((ApiException) e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(activity,
                                    REQUEST_PERMISSIONS_LOCATION_SETTINGS_REQUEST_CODE);
                        } catch (IntentSender.SendIntentException sendEx) {
                            sendEx.printStackTrace();
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        try{
            // Handler created on the calling main thread, so the timeout runnable runs on the UI
            // thread.
            final Handler handler=new Handler();
            final Runnable runnable= new Runnable(){
                public void run(){
                    // Fixed Chinese text meaning GPS positioning failed, please try again.
                    Toast.makeText(activity, "GPS定位未能成功, 請再試!", Toast.LENGTH_LONG).show();
                    viewLoading2.setVisibility(View.GONE);
                    mFusedLocationClient.removeLocationUpdates(locationCallback);
                }
            };
            viewLoading2.setVisibility(View.VISIBLE);
            locationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    currentLocation = locationResult.getLastLocation();

                    // Only one current-position marker is kept; the previous one is removed first.
                    if (mCurrLocationMarker != null) {
                        mCurrLocationMarker.remove();
                    }

                    LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(latLng);
                    markerOptions.title("目前位置");
                    markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA));
                    // Uses mMap directly, so the map must already be loaded when the button is
                    // pressed.
                    mCurrLocationMarker = mMap.addMarker(markerOptions);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(),currentLocation.getLongitude()), 15f));

                    viewLoading2.setVisibility(View.GONE);
                    // Cancels the 8-second timeout now that a fix has arrived.
                    handler.removeCallbacks(runnable);
                }
            };
            // Callbacks are delivered on the main looper, so the map and views can be touched
            // directly.
            mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
            handler.postDelayed(runnable,8000);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Resumes whichever action asked for a permission: current location, the phone call or the
     * camera. A denial shows a toast; for location it is fixed Chinese text meaning location
     * cannot be used.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[]
            permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS_CURRENT_LOCATION_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callCurrentLocation();
            } else {
                Toast.makeText(activity, "定位功能未能使用!", Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == REQUEST_PERMISSIONS_PHONE_CALL){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With no agent from the intent the pending call is the listing contact at
                // callNumber; otherwise the agent number is rebuilt from agentInfoPost.
                if(agentInfoUsrid.equals("")) call();
                else callagent(agentInfoPost.replace(Language.MyLocalizedString(activity, R.string.Tel_WC), ""));
            }else{
                Toast.makeText(activity, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        } else if(requestCode == REQUEST_PERMISSIONS_WRITE_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            }else{
                Toast.makeText(activity, Language.MyLocalizedString(activity, R.string.Not_Use_Function), Toast.LENGTH_LONG).show();
            }
        }
    }
    //Loads the property detail and fills in the views
    protected class InitTask extends AsyncTask<Context, Integer, String>
    {
        /**
         * Downloads the listing on a worker thread; the status string tells onPostExecute which
         * path to take.
         */
        @Override
        protected String doInBackground(Context... params)
        {
            if(downloadXML() == false)
                return "XMLERROR";

            return "COMPLETE";
        }

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected void onProgressUpdate(Integer ... progress)
        {
            super.onProgressUpdate(progress);
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }

        /**
         * Runs on the UI thread. On success it records the history, sets the admin sysid, merges
         * the media into the pager and fills every detail view, and any exception in that block
         * shows the connection-failed dialog. Afterwards the loading overlay is hidden and
         * lastCount decides between the no-record view and the detail table with the map.
         */
        protected void onPostExecute(String xmlStatus)
        {
            super.onPostExecute(xmlStatus);

            if(xmlStatus.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }
            else {
                //Success

                try {
                    //History
                    savePropHis(pCestate);

                    // The listing's sysid becomes the admin login key used by getLoginStatus and
                    // by the slot scans.
                    adminLogin_Sysid = dDetail[kName_Sysid];

                    // Merged order is all VR, then all video, then all photos; VR and video counts
                    // come from the thumbnail arrays, so each URL array must be at least as long
                    // as its thumbnail array.
                    int mediacnt = dVr_thumbnail.length + dVideo_thumbnail.length + dLargephoto.length;
                    dMediaPhoto = new String[mediacnt];
                    dMediaType = new String[mediacnt];
                    dMediaUrl= new String[mediacnt];
                    int row=0;
                            for(int i=0;i<dVr_thumbnail.length;i++){
                                dMediaPhoto[row] = dVr_thumbnail[i];
                                dMediaUrl[row]=dVr_url[i];
                                dMediaType[row]="VR";
                                // Only the first entry of each kind records that kind's start
                                // index.
                                if(!hasVr) {
                                    vrStartIndex = row;
                                    hasVr = true;
                                }
                                row++;
                            }
                            for(int i=0;i<dVideo_thumbnail.length;i++){
                                dMediaPhoto[row] = dVideo_thumbnail[i];
                                dMediaUrl[row]=dVideo_url[i];
                                dMediaType[row]="VIDEO";
                                if(!hasVideo) {
                                    videoStartIndex = row;
                                    hasVideo = true;
                                }
                                row++;
                            }
                            for(int i=0;i<dLargephoto.length;i++){
                                dMediaPhoto[row] = dLargephoto[i];
                                dMediaUrl[row]="";
                                dMediaType[row]="PHOTO";
                        if(!hasPhoto){
                            photoStartIndex=row;
                            hasPhoto=true;
                        }
                                row++;
                            }

                    // All three buttons start hidden; each kind present is then shown, and the
                    // first present in VR, video, photo order is checked.
                    btnVr.setVisibility(View.GONE);
                    btnVideo.setVisibility(View.GONE);
                    btnPhoto.setVisibility(View.GONE);
                            // With photos only the segment would hold a single button, so the
                            // whole segment is hidden.
                            if(!hasVr && !hasVideo){
                                view_photosegment.setVisibility(View.GONE);
                            }else {
                                boolean firsthit=false;
                                if(hasVr) {
                                    btnVr.setVisibility(View.VISIBLE);
                                    // Checking here runs onCheckedChanged while mViewPager is
                                    // still null, so no page change happens yet.
                                    btnVr.setChecked(true);
                                    firsthit=true;
                                }
                                if(hasVideo) {
                                    btnVideo.setVisibility(View.VISIBLE);
                                    if(!firsthit){btnVideo.setChecked(true);firsthit=true;}
                                }
                                if(hasPhoto){
                                    btnPhoto.setVisibility(View.VISIBLE);
                                    if(!firsthit){btnPhoto.setChecked(true);firsthit=true;}
                                }
                            }

                    if(dMediaPhoto.length > 0) {

                        mViewPager = (ViewPager) findViewById(R.id.pager);

                        // The adapter is set before setUiPageViewController, so the dots and the
                        // pages describe the same media list.
                        mViewPager.setPageMargin(10);
                        mViewPager.setAdapter(new SamplePagerAdapter());
                        mViewPager.setCurrentItem(0);

                        setUiPageViewController();

                        mViewPager.addOnPageChangeListener(
                                new ViewPager.OnPageChangeListener() {
                                    @Override
                                    public void onPageScrollStateChanged(int arg0) {
                                    }

                                    @Override
                                    public void onPageScrolled(int arg0, float arg1, int arg2) {
                                    }

                                    // Moves the dot highlight, updates the page counter and checks
                                    // the segment of the kind holding this page. Kinds are tested
                                    // from the last start index backwards, so the last start not
                                    // past the position wins: with VR at 0, video at 2 and photos
                                    // at 4, page 3 checks video.
                                    @Override
                                    public void onPageSelected(int position) {
                                        for (int i = 0; i < dotsCount; i++) {
                                            dots[i].setTextColor(ContextCompat.getColor(activity,R.color.dotUnSelectColor));
                                        }
                                        dots[position].setTextColor(ContextCompat.getColor(activity,R.color.dotSelectColor));
                                        String pn=String.valueOf(position+1);
                                        ((TextView)findViewById(R.id.textHeaderPhotono)).setText(pn+"/"+dotsCount);
                                        if(hasVr  || hasVideo) {
                                            // Flagged so the resulting onCheckedChanged does not
                                            // move the pager back to the kind's first page.
                                            skipViewPageChange=true;
                                            if (hasPhoto && position >= photoStartIndex) {
                                                if (!btnPhoto.isChecked()) btnPhoto.setChecked(true);
                                            } else if (hasVideo && position >= videoStartIndex) {
                                                if (!btnVideo.isChecked()) btnVideo.setChecked(true);
                                            } else if (hasVr && position >= vrStartIndex) {
                                                if (!btnVr.isChecked()) btnVr.setChecked(true);
                                            }
                                            skipViewPageChange=false;
                                        }
                                    }
                                }
                        );
                        if(dMediaPhoto.length==0){
                            mViewPager.setVisibility(View.GONE);
                            findViewById(R.id.layoutNoPhoto).setVisibility(View.VISIBLE);
                        }
                    }else {
                        // No media at all: the whole image area is hidden.
                        findViewById(R.id.layoutDetailImages).setVisibility(View.GONE);

                    }

                    final ImageView icon_myfav=(ImageView) findViewById(R.id.icon_myfav);
                    // Initial icon state reflects whether the favorites text contains this ref.
                    favoriteList = myFavUtility.getStringFromPreferences(activity, "", "favorites");
                    if(favoriteList.contains(dDetail[kName_Ref])){
                        icon_myfav.setImageResource(R.drawable.icon_proplist_fav_on);
                    } else {
                        icon_myfav.setImageResource(R.drawable.icon_proplist_fav_off);
                    }
                    icon_myfav.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // The icon follows addFavoriteItem's return value: true shows the off
                            // icon, false the on icon.
                            if(myFavUtility.addFavoriteItem(activity, dDetail[kName_Ref])){
                                icon_myfav.setImageResource(R.drawable.icon_proplist_fav_off);
                            }else{
                                icon_myfav.setImageResource(R.drawable.icon_proplist_fav_on);
                            }
                        }
                    });
                    String area="";
                    if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                        if(dDetail[kName_Building].length() != 0){
                            area=dDetail[kName_Building];
                        }else if(dDetail[kName_Cbuilding].length() != 0){
                            area=dDetail[kName_Cbuilding];
                        }
                    }
                    else{
                        if(dDetail[kName_Cbuilding].length() != 0){
                            area=dDetail[kName_Cbuilding];
                        } else if(dDetail[kName_Building].length() != 0){
                            area=dDetail[kName_Building];
                        }
                    }
                    setTextView(R.id.textHeaderLine1, area, "");

                    String location="";
                    if(Language.getLocale(activity).equals(Locale.ENGLISH)){
                        if(dDetail[kName_Street].length() != 0){
                            location=dDetail[kName_District]+" "+dDetail[kName_Street];
                        }else if(dDetail[kName_Cstreet].length() != 0){
                            location=dDetail[kName_District]+" "+dDetail[kName_Cstreet];
                        }
                    }
                    else{
                        if(dDetail[kName_Cstreet].length() != 0){
                            location=dDetail[kName_District]+" "+dDetail[kName_Cstreet];
                        } else if(dDetail[kName_Street].length() != 0){
                            location=dDetail[kName_District]+" "+dDetail[kName_Street];
                        }
                    }

                    setTextView(R.id.textHeaderLine2, location, "");
                    
                    //----- Ref.Stockno
                    setTextView(R.id.textHeaderStockno, Language.MyLocalizedString(activity, R.string.Ref_DT__CO) + " " + dDetail[kName_Stockno], "");
                    // Saleable Area
                    double d;

                    // Each area and price block parses its string only when it is non-empty;
                    // otherwise the layout's own defaults stay.
                    d = 0.0;
                    if(dDetail[kName_Saleable].length()>0){
                        d = Double.parseDouble(dDetail[kName_Saleable]);
                        String s = areaFormat.format(d) + Language.MyLocalizedString(activity, R.string.sq_ft);
                        setTextView(R.id.textSaleable, s, "");
                        View layoutItem = findViewById(R.id.viewSaleable);
                        layoutItem.setVisibility(View.VISIBLE);
                        // The urate text is shown only together with a saleable area.
                        if(dDetail[kName_Urate].length()>0){
                            setTextView(R.id.textUrate, Language.MyLocalizedString(activity, R.string.SA_CO_ST)+"(" + dDetail[kName_Urate] + ")", "");
                        }
                    }

                    // Gross Area
                    d = 0.0;
                    if(dDetail[kName_Gross].length()>0) {
                        d = Double.parseDouble(dDetail[kName_Gross]);
                        String s = areaFormat.format(d) + Language.MyLocalizedString(activity, R.string.sq_ft);
                        setTextView(R.id.textGross, s, "");
                        View layoutItem = findViewById(R.id.viewGross);
                        layoutItem.setVisibility(View.VISIBLE);
                    }
                    // Price
                    final View layoutPrice = findViewById(R.id.viewPrice);
                    if (dDetail[kName_Price].length() == 0){
                        layoutPrice.setVisibility(View.GONE);
                    }
                    else {
                        String price="";
                        // Example: a price of 650 in English becomes 6.5 and shows $6.500 then the
                        // _10T text; other locales show $650 then the _10T text.
                        if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                            Double priceValue = Double.parseDouble(dDetail[kName_Price]);
                            priceValue = priceValue * 0.01;
                            price = amount3dFormat.format(priceValue) + " " + Language.MyLocalizedString(activity, R.string._10T);
                        } else {
                            Double priceValue = Double.parseDouble(dDetail[kName_Price]);
                            price = amountFormat.format(priceValue) + " " + Language.MyLocalizedString(activity, R.string._10T);
                        }
                        setTextView(R.id.textPrice, price, "");
                        layoutPrice.setVisibility(View.VISIBLE);
                    }

                    // Only Y, in any case, shows the green-form label.
                    if(dDetail[kName_Greenform].equalsIgnoreCase("Y")){
                        ((TextView)findViewById(R.id.labelGfprice)).setVisibility(View.VISIBLE);
                    }

                    // Hosprice
                    if(dDetail[kName_Hosprice].length()>0) {
                        String hosprice="";
                        if (Language.getLocale(activity).equals(Locale.ENGLISH)) {
                            Double hospriceValue = Double.parseDouble(dDetail[kName_Hosprice]);
                            hospriceValue = hospriceValue * 0.01;
                            hosprice = amount3dFormat.format(hospriceValue) + " " + Language.MyLocalizedString(activity, R.string._10T);
                        } else {
                            Double hospriceValue = Double.parseDouble(dDetail[kName_Hosprice]);
                            hosprice = amountFormat.format(hospriceValue) + " " + Language.MyLocalizedString(activity, R.string._10T);
                        }
                        // Hosprice follows the same scaling rule as the price.
                        setTextView(R.id.textHosprice, hosprice, "--");
                        View layoutItem= findViewById(R.id.viewHosprice);
                        layoutItem.setVisibility(View.VISIBLE);
                    }

                    // Unit Price on Saleable Area
                    d = 0.0;
                    if(dDetail[kName_Unitprices].length()>0) {
                        d = Double.parseDouble(dDetail[kName_Unitprices]);
                        String s = amountFormat.format(d);
                        setTextView(R.id.textUnitPriceSaleable,"@"+s, "");
                    }
                    else{
                        // Unit prices without a value show @-- rather than being hidden.
                        setTextView(R.id.textUnitPriceSaleable,"@--", "");
                    }
                    // Unit Price on Gross Area
                    d = 0.0;
                    if(dDetail[kName_Unitpriceg].length()>0) {
                        d = Double.parseDouble(dDetail[kName_Unitpriceg]);
                        String s = amountFormat.format(d);
                        setTextView(R.id.textUnitPriceGross,"@" + s, "");
                    }
                    else{
                        setTextView(R.id.textUnitPriceGross,"@--", "");
                    }
                    // Rent
                    final TextView textRent = (TextView) findViewById(R.id.textRent);
                    // Rent is hidden entirely when absent, unlike the unit rents below.
                    if (dDetail[kName_Rent].length() == 0){
                        textRent.setVisibility(View.GONE);
                    }
                    else {
                        d = Double.parseDouble(dDetail[kName_Rent]);
                        String s = amountFormat.format(d);
                        setTextView(R.id.textRent, Language.MyLocalizedString(activity, R.string.Rent_s) + s, "");
                        textRent.setVisibility(View.VISIBLE);
                    }
                    // Unit Rent on Saleable Area
                    d = 0.0;
                    if(dDetail[kName_Unitrents].length()>0) {
                        d = Double.parseDouble(dDetail[kName_Unitrents]);
                        // Unit rents use two decimals: 38.5 shows as $38.50 after the localized
                        // rent prefix.
                        String s = amount2dFormat.format(d);
                        setTextView(R.id.textUnitRentSaleable,"@"+Language.MyLocalizedString(activity, R.string.Rent_s)+s, "");
                    }
                    else{
                        setTextView(R.id.textUnitRentSaleable,"@"+ Language.MyLocalizedString(activity, R.string.Rent_s)+"--", "");
                    }
                    // Unit Rent on Gross Area
                    d = 0.0;
                    if(dDetail[kName_Unitrentg].length()>0) {
                        d = Double.parseDouble(dDetail[kName_Unitrentg]);
                        String s = amount2dFormat.format(d);
                        setTextView(R.id.textUnitRentGross,"@"+Language.MyLocalizedString(activity, R.string.Rent_s)+ s, "");
                    }
                    else{
                        setTextView(R.id.textUnitRentGross,"@"+ Language.MyLocalizedString(activity, R.string.Rent_s)+"--", "");
                    }
                    // Update
                    setTextView(R.id.textUpdate, Language.MyLocalizedString(activity, R.string.Update_Date) + ": " + dDetail[kName_Update], "--");

                    // Op
                    if(dDetail[kName_Op].length() != 0){
                        setTextView(R.id.textOpdate, Language.MyLocalizedString(activity, R.string.Occupation_Permit) + ": " + dDetail[kName_Op], "");
                    }

                    // Special
                    String special = "";

                    // Floor, facing, layout and decoration are joined with commas, skipping empty
                    // parts; with only floor High and facing SE the text is High,SE.
                    if(dDetail[kName_Floor].length() != 0){
                        special=dDetail[kName_Floor];
                    }
                                    
                    if(dDetail[kName_Facing].length() != 0){
                        if(special.length() != 0){
                            special += ",";
                        }
                        special+=dDetail[kName_Facing];
                    }
                    
                    if(dDetail[kName_Layout].length() != 0){
                        if(special.length() != 0){
                            special += ",";
                        }
                        special+=dDetail[kName_Layout];
                    }                   

                    if(dDetail[kName_Decoration].length() != 0){
                        if(special.length() != 0){
                            special += ",";
                        }
                        special+=dDetail[kName_Decoration];
                    }

                    setTextView(R.id.textSpecial, special, "");


                    if(dDetail[kName_Remark].length() != 0 ){
                        String remark=dDetail[kName_Remark];

                        setTextView(R.id.textRemark, remark, "");
                    }

                    // A passed-in agent replaces the listing's contact rows with the agent card,
                    // whose row opens the agent contact dialog.
                    if(!agentInfoUsrid.equals("")) {
                        final ImageView imageView = (ImageView) findViewById(R.id.imageAgentPic1);
                        if(!agentInfoPic1.equals(""))
                            imageDownloader.download(agentInfoPic1, imageView);
                        setTextView(R.id.textAgentEngname, agentInfoEngname, "--");
                        setTextView(R.id.textAgentPost, agentInfoPost, "--");
                        setTextView(R.id.textAgentEmail, agentInfoEmail, "--");
                        setTextView(R.id.textAgentLicno, agentInfoLicno, "--");
                        TableRow tablerow = (TableRow) findViewById(R.id.tablerowAgent);
                        tablerow.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                showAlertDialogAgent();
                            }
                        });
                        View layoutAgent=findViewById(R.id.layoutAgent);
                        layoutAgent.setVisibility(View.VISIBLE);
                        View layoutContact=findViewById(R.id.layoutContact);
                        layoutContact.setVisibility(View.GONE);
                    }
                    else {
                        //Contact Info
                        dContactInfo = new String[contactInfoFieldCount][contactInfoCount];

                        // Rows for missing contacts are hidden; present contacts are packed into
                        // columns 0, 1 and 2 in order, so the column a row captures can differ
                        // from its contact number.
                        final View tablerowContact = findViewById(R.id.tablerowContact);
                        final View tablerowContact2 = findViewById(R.id.tablerowContact2);
                        final View tablerowContact3 = findViewById(R.id.tablerowContact3);

                        int callNo = 0;

                        if (dDetail[kName_Contact1].length() > 0) {
                            dContactInfo[kName_Contact][callNo] = Language.MyLocalizedString(activity, R.string.Call) + " " + dDetail[kName_Contact1];
                            dContactInfo[kName_Tel][callNo] = dDetail[kName_Tel1];

                            // Row text is the contact, its position digit and the number, for
                            // example Sales1: 23456789.
                            String contents = dDetail[kName_Contact1] + "1" + ": " + dDetail[kName_Tel1];
                            setContactTextView(R.id.textContact, contents, "--");

                            // Captured as a final copy because callNo keeps increasing after the
                            // listener is made.
                            final int this_callNo = callNo;
                            tablerowContact.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showAlertDialogContact("T", this_callNo);
                                }
                            });

                            callNo++;
                        }
                        else {
                            tablerowContact.setVisibility(View.GONE);
                        }

                        if (dDetail[kName_Contact2].length() > 0) {
                            dContactInfo[kName_Contact][callNo] = Language.MyLocalizedString(activity, R.string.Call) + " " + dDetail[kName_Contact2];
                            dContactInfo[kName_Tel][callNo] = dDetail[kName_Tel2];

                            String contents = dDetail[kName_Contact2] + "2" + ": " + dDetail[kName_Tel2];
                            setContactTextView(R.id.textContact2, contents, "--");

                            final int this_callNo = callNo;
                            tablerowContact2.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showAlertDialogContact("T", this_callNo);
                                }
                            });

                            callNo++;
                        }
                        else {
                            tablerowContact2.setVisibility(View.GONE);
                        }

                        if (dDetail[kName_Contact3].length() > 0) {
                            dContactInfo[kName_Contact][callNo] = Language.MyLocalizedString(activity, R.string.Call) + " " + dDetail[kName_Contact3];
                            dContactInfo[kName_Tel][callNo] = dDetail[kName_Tel3];

                            String contents = dDetail[kName_Contact3] + "3" + ": " + dDetail[kName_Tel3];
                            setContactTextView(R.id.textContact3, contents, "--");

                            final int this_callNo = callNo;
                            tablerowContact3.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    showAlertDialogContact("T", this_callNo);
                                }
                            });
                        }
                        else {
                            tablerowContact3.setVisibility(View.GONE);
                        }
                    }

                    //Transaction Item
                    if(tranItemCount>0){
                        // Transaction views are found by name, textTranInput1, textTranAddress1
                        // and so on up to tranItemCount, under the package name from
                        // R.string.app_package. A missing id makes getIdentifier return 0 and
                        // findViewById return null, which throws into the catch below and shows
                        // the connection-failed dialog.
                        String packageName = getResources().getString(R.string.app_package);
                        for(int i=0; i<tranItemCount;i++ ){
                            int id = getResources().getIdentifier("textTranInput" + (i+1), "id", packageName);
                            int id1 = getResources().getIdentifier("textTranAddress" + (i+1), "id", packageName);
                            int id2 = getResources().getIdentifier("textTranFloor" + (i+1), "id", packageName);
                            int id3 = getResources().getIdentifier("textTranBlockno" + (i+1), "id", packageName);
                            int id4 = getResources().getIdentifier("textTranGross" + (i+1), "id", packageName);
                            int id5 = getResources().getIdentifier("textTranPrice" + (i+1), "id", packageName);


                            setTranInputTextView(id, dTranItem[i][kName_Tran_input],"--");
                            setTranAddressTextView(id1, dTranItem[i][kName_Tran_address],"--");
                            //Floor
                            setTranFloorTextView(id2, Language.MyLocalizedString(activity, R.string.Floor__CO) + " " + dTranItem[i][kName_Tran_floor],"--");

                            //Unit
                            setTranBlocknoTextView(id3, Language.MyLocalizedString(activity, R.string.Unit__CO) + " " + dTranItem[i][kName_Tran_blockno],"--");

                            //Gross
                            if(dTranItem[i][kName_Tran_gross].length()>0){
                                // The formatted text replaces the raw value in dTranItem, so this
                                // formatting may run only once per download.
                                Double trangross =Double.parseDouble(dTranItem[i][kName_Tran_gross]);
                                dTranItem[i][kName_Tran_gross]=areaFormat.format(trangross) + " " + Language.MyLocalizedString(activity, R.string.sq_ft);
                            }
                            setTranGrossTextView(id4, dTranItem[i][kName_Tran_gross],"--");

                            //Price
                            if(dTranItem[i][kName_Tran_price].length()>0){
                                Double tranprice=Double.parseDouble(dTranItem[i][kName_Tran_price]);
                                // Example: a raw price of 1234 becomes 12.34 and shows as $12.34
                                // M.
                                dTranItem[i][kName_Tran_price]=amount2dFormat.format(tranprice*0.01)+" M";
                            }
                            setTranPriceTextView(id5, dTranItem[i][kName_Tran_price],"--");

                            //Show table
                            int ids = getResources().getIdentifier("tableTran" + (i + 1), "id", packageName);
                            LinearLayout ll = (LinearLayout) findViewById(ids);
                            ll.setVisibility(View.VISIBLE);

                        }
                        // The transaction section is shown only when at least one row exists.
                        LinearLayout l= (LinearLayout) findViewById(R.id.layoutTran);
                        l.setVisibility(View.VISIBLE);
                    }

                } catch (Exception e) {
                    // Any parse or view error in the filling above lands here; views already
                    // filled keep their content.
                    Dialog.connectionFailed(activity);
                }

            }

            // Hidden on both success and failure, so the spinner never stays up.
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);

            // lastCount is 0 when the XML had no item elements or the download failed before
            // counting them.
            if(lastCount == 0)
            {
                findViewById(R.id.layoutNoRecord).setVisibility(View.VISIBLE);
            }
            else {
                final View tableDetail = findViewById(R.id.layoutDetail);

                tableDetail.setVisibility(View.VISIBLE);

                // The map is requested only when a record exists, so setUpMap always finds dDetail
                // filled.
                setUpMapIfNeeded();

            }
        }
    }

    /**
     * Runs checkAuth off the main thread behind a progress dialog. On failure the admin slot is
     * cleared and the login screen is reopened, after a retry dialog if a login screen was just
     * shown; on success the login is saved and the logged-in menu is shown.
     */
    protected class InitAuthTask extends AsyncTask<Context, Integer, String>
    {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Context... params)
        {
            if(checkAuth() == false)
                return "LOGIN_FAIL";

            return "COMPLETE";
        }

        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(activity, "", Language.MyLocalizedString(PropDetail.this, R.string.Please_wait_DT_DT_DT));
        }

        protected void onProgressUpdate(Integer ... progress)
        {
            super.onProgressUpdate(progress);
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }

        protected void onPostExecute(String xmlStatus)
        {
            super.onPostExecute(xmlStatus);

            progressDialog.dismiss();

            if(xmlStatus.equals("LOGIN_FAIL")) {
                removeAdminLogin();

                // The retry dialog appears once per opened login screen, since showAuthDialog is
                // cleared here.
                if(showAuthDialog) {
                    showAuthDialog = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(Language.MyLocalizedString(PropDetail.this, R.string.Password_is_not_correct_CM_Please_try_again_EM));

                    builder.setPositiveButton(Language.MyLocalizedString(PropDetail.this, R.string.Cancel), null);
                    builder.setNegativeButton(Language.MyLocalizedString(PropDetail.this, R.string.OK),  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            login();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    login();
                }
            }
            else {
                // Saving before the menu lets showAlertDialogLoginOK see the admin login as valid.
                saveAdminLogin();
                showAuthDialog=false;
                showAlertDialogLoginOK();
            }
        }
    }
    /**
     * Agent counterpart: getAgentXML checks the password; a failure clears the agent login and
     * reopens the agent login screen, and a success saves the agent user id and time and shows the
     * logged-in menu.
     */
    protected class InitAgentAuthTask extends AsyncTask<Context, Integer, String>
    {
        ProgressDialog progressDialog;

        @Override
        protected String doInBackground(Context... params)
        {
            if(getAgentXML() == false)
                return "LOGIN_FAIL";

            return "COMPLETE";
        }

        protected void onPreExecute()
        {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(activity, "", Language.MyLocalizedString(PropDetail.this, R.string.Please_wait_DT_DT_DT));
        }

        protected void onProgressUpdate(Integer ... progress)
        {
            super.onProgressUpdate(progress);
        }

        protected void onCancelled()
        {
            super.onCancelled();
        }

        protected void onPostExecute(String xmlStatus)
        {
            super.onPostExecute(xmlStatus);

            progressDialog.dismiss();

            if(xmlStatus.equals("LOGIN_FAIL")) {
                removeAgentLogin();

                if(showAuthDialog) {
                    showAuthDialog = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                    builder.setTitle(Language.MyLocalizedString(PropDetail.this, R.string.Password_is_not_correct_CM_Please_try_again_EM));

                    builder.setPositiveButton(Language.MyLocalizedString(PropDetail.this, R.string.Cancel), null);
                    builder.setNegativeButton(Language.MyLocalizedString(PropDetail.this, R.string.OK),  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            agentLogin();
                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                else {
                    agentLogin();
                }
            }
            else {
                // Saved first, so the menu's own status check sees the agent login.
                saveAgentLogin();
                showAuthDialog=false;
                showAlertDialogLoginOK();
            }
        }
    }


}
