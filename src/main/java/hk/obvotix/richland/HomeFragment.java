/*
 * Builds the home screen of a property app from one XML feed. onViewCreated binds the views and
 * starts InitTask. Its doInBackground downloads the feed and fills parallel string arrays from the
 * item, agentitem and itemfh elements. onPostExecute then reads those arrays on the UI thread and
 * fills nine fixed tiles and a horizontal first-hand list. Taps on tiles, favorite icons, list
 * rows and the search controls open other activities through Intents or update stored favorites.
 */
package hk.obvotix.richland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HomeFragment extends Fragment {

    /**
     * Parallel arrays filled from the feed's item elements: index i of each array holds one field
     * of the i-th item, and an entry stays null when that item has no child of that name.
     */
    private String[] dRef,dDistrict,dBuilding,dGross,dPrice,dHosprice,dGreenform,dRemark,dSubtitle,dThumbnail;
    /**
     * Parallel arrays from agentitem elements, indexed the same way; openAgentProp reads all six
     * of these at one position and passes them on as extras.
     */
    private String[] dUsrid,dEngname,dPost,dEmail,dLicno,dPic1;
    /**
     * One downloader is shared by the tiles and the first-hand list, so the mode set in
     * onViewCreated applies to every download here.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    ImageView agentPhoto0,agentPhoto1,agentPhoto2,agentPhoto3,agentPhoto4,agentPhoto5,imagePhoto0,imagePhoto1,imagePhoto2,icon_myfav1,icon_myfav2,icon_myfav3;
    EditText editTextBuilding;
    /**
     * Comma-separated favorite refs read from preferences in onViewCreated; onPostExecute tests
     * each property card's ref against it to choose the starting icon.
     */
    String favoriteList = "";
    /**
     * Favorite count from myFavUtility, read again in onResume and onPause; oldmyfavnum keeps the
     * last count seen, and both always end equal after either callback.
     */
    int myfavnum = 0;
    int oldmyfavnum = 0;
    /**
     * Also filled from agentitem elements, at the same indices as the agent arrays above.
     */
    String[] dSno,dIsagent;
    InitTask initTask;
    int rvnum=0;
    RecyclerView rv2;
    public static LayoutInflater inflater;
    Locale locale;
    /**
     * Parallel arrays from itemfh elements, the first-hand properties shown in the horizontal
     * list.
     */
    String[] dfhRef,dfhBuilding,dfhEbuilding,dfhThumbnail;
    /**
     * Set in onPostExecute to the same array objects as the dfh fields; ftListAdapter reads only
     * these, including getItemCount through afhRef.
     */
    String[] afhRef,afhBuilding,afhEbuilding,afhThumbnail;
    Activity activity;
    View rootView;

    /**
     * Inflates fragment_main only once and keeps it in rootView; later calls return that same
     * view, so tiles bound by an earlier load keep their content.
     */
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        // Refreshed before the early return so every later callback uses the current host activity
        // rather than one captured on the first call.
        activity = getActivity();
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 設定進入activity不用彈起keyboard
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        agentPhoto0 = rootView.findViewById(R.id.agentPhoto0);
        agentPhoto1 = rootView.findViewById(R.id.agentPhoto1);
        agentPhoto2 = rootView.findViewById(R.id.agentPhoto2);
        agentPhoto3 = rootView.findViewById(R.id.agentPhoto3);
        agentPhoto4 = rootView.findViewById(R.id.agentPhoto4);
        agentPhoto5 = rootView.findViewById(R.id.agentPhoto5);
        imagePhoto0 = rootView.findViewById(R.id.imagePhoto0);
        imagePhoto1 = rootView.findViewById(R.id.imagePhoto1);
        imagePhoto2 = rootView.findViewById(R.id.imagePhoto2);
        // Set before InitTask starts, so every download the task or the adapter requests runs in
        // this mode.
        imageDownloader.setMode(ImageDownloader.Mode.CORRECT);
        favoriteList = myFavUtility.getStringFromPreferences(activity, "", "favorites");
        icon_myfav1 = rootView.findViewById(R.id.icon_myfav1);
        icon_myfav2 = rootView.findViewById(R.id.icon_myfav2);
        icon_myfav3 = rootView.findViewById(R.id.icon_myfav3);
        Spinner spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict); //Spinner -  地區位置
        // Entry order matters: search sends the selected position plus one, so the first entry is
        // sent as district 1 and the second as district 2.
        String[] txtDistrict = { Language.MyLocalizedString(activity,R.string.Tai_Po), Language.MyLocalizedString(activity,R.string.All)};
        ArrayAdapter adapterDistrict = new ArrayAdapter<>(activity, R.layout.rl_spinner_item, txtDistrict);
        adapterDistrict.setDropDownViewResource(R.layout.rl_spinner_item);
        spinnerDistrict.setAdapter(adapterDistrict);
        ImageView btnSearch = rootView.findViewById(R.id.prop_search);
        btnSearch.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                search();
            }
        });

        //  第一手重新推介
        rv2 = rootView.findViewById(R.id.rv2);
        // The list gets its adapter only in onPostExecute, so it stays empty until the feed has
        // loaded, and stays empty if loading fails.
        rv2.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));

        editTextBuilding = rootView.findViewById(R.id.SearchKeyword);
        editTextBuilding.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 如果keyCode是Enter
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // 避免重覆資料
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        search();
                    }
                    // Enter is consumed for both its down and up events; only the down event calls
                    // search, so one press opens PropList once and the key never reaches the
                    // EditText's own handling.
                    return true;
                }
                // Other keys fall through so normal typing still goes to the EditText.
                return false;
            }
        });
        // 必須在上面的全部設定完成後，再執行下面的程式碼，才能取得正確的控制項值
        initTask = new InitTask();
        initTask.execute(getContext());
    }

    public void onResume() {
        super.onResume();
        // Reads the current favorite count when the fragment returns to the foreground and stores
        // it as the last count seen.
        myfavnum = myFavUtility.getTotalFav(activity);
        if (oldmyfavnum != myfavnum) {
            oldmyfavnum = myfavnum;
        }
    }
    
    public void onPause() {
        super.onPause();
        myfavnum = myFavUtility.getTotalFav(activity);
        oldmyfavnum = myfavnum;
    }

    /**
     * Fills a price TextView: when sGreenform is "Y" in any case, the localized label and price
     * are green HTML, and a non-empty sHosprice follows after a slash. Example: price "5,000,000",
     * hosprice "4,500,000" renders as green "label 5,000,000" then plain " / 4,500,000". Otherwise
     * only sPrice is shown as plain text. All three strings must be non-null.
     */
    public void setPriceView(int id, String sPrice, String sHosprice, String sGreenform) {
        TextView textPrice = rootView.findViewById(id);
        if (sGreenform.equalsIgnoreCase("Y")){
            String txtPrice = "<font color=#009000>" + Language.MyLocalizedString(activity,R.string.Greenform_Box) + " " + sPrice + "</font>";
            // The second price is appended after the closing font tag, so only the first part is
            // green.
            if (sHosprice.length()>0){
                txtPrice = txtPrice + " / " + sHosprice;
            }
            textPrice.setText(Html.fromHtml(txtPrice));
        }else{
            textPrice.setText(sPrice);
        }
    }

    /**
     * Shows str1, or str2 when str1 is empty; for example "" with "--" shows "--". str1 must not
     * be null, since its length is read directly. Used for building and subtitle on the property
     * cards.
     */
    public void setTextView2(int id, String str1, String str2){
        TextView textBox = rootView.findViewById(id);
        if (str1.length()==0){
            textBox.setText(str2);
        }else{
            textBox.setText(str1);
        }
    }

    /**
     * Same rule as setTextView2: shows str1 unless it is empty, then str2. Used for the top tiles,
     * the gross area and the remark, where the remark falls back to an empty string.
     */
    public void setTextView(int id, String str1, String str2){
        TextView textBox = rootView.findViewById(id);
        if (str1.length()==0){
            textBox.setText(str2);
        }else{
            textBox.setText(str1);
        }
    }

    /**
     * Opens PropDetail for the item at this index, passing its ref and building under the keys
     * "ref" and "cestate"; an empty ref ends the method without opening anything.
     */
    public void openItem(int position) {
        if (dRef[position].length()==0) return;
        Intent intent = new Intent(activity, PropDetail.class);
        Bundle bundle = new Bundle();
        bundle.putString("ref", dRef[position]);
        bundle.putString("cestate", dBuilding[position]);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Opens AgentPropList with the six agent fields at this index; position must be below the
     * number of agentitem elements parsed.
     */
    public void openAgentProp(int position) {
        Intent intent = new Intent(activity, AgentPropList.class);
        Bundle bundle = new Bundle();
        bundle.putString("usrid", dUsrid[position]);
        bundle.putString("engname", dEngname[position]);
        bundle.putString("post", dPost[position]);
        bundle.putString("email", dEmail[position]);
        bundle.putString("licno", dLicno[position]);
        bundle.putString("pic1", dPic1[position]);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Starts PropList with the district as spinner position plus one (0 becomes 1, 1 becomes 2)
     * and the keyword box text as typed, including an empty string.
     */
    public void search(){
        Spinner spinnerDistrict = rootView.findViewById(R.id.spinnerDistrict); //Spinner -  地區位置 0=Tai_Po,1=All
        // 連接PropList
        Intent intent = new Intent(activity, PropList.class);
        Bundle bundle = new Bundle();
        bundle.putInt("district", spinnerDistrict.getSelectedItemPosition()+1);
        bundle.putString("building", editTextBuilding.getText().toString());
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Loads the home feed off the UI thread, then binds the results on it; the feed is held only
     * in the outer fragment's array fields, which doInBackground writes and onPostExecute reads.
     */
    protected class InitTask extends AsyncTask<Context, Integer, String> {
        @Override
        protected String doInBackground(Context... params) {
            try {
                // The request names the agent directory from app_agent_dir and adds the language
                // from Language.getLang, so the feed content follows the app's current language
                // setting.
                String urlAddress = "https://app.example/"+getResources().getString(R.string.app_agent_dir)+"/rss/homelistv3.php?os=android&lang="+Language.getLang(activity);
                URL url = new URL(urlAddress);
                Document doc;
                // try-with-resources closes the stream whether parsing succeeds or throws.
                try (InputStream stream = url.openStream()) {
                    doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(stream));
                }
                // Merges adjacent text nodes so each field reads as one whole value rather
                // than fragments.
                doc.getDocumentElement().normalize();

                // getElementsByTagName finds item elements anywhere in the document in document
                // order; that order decides which item lands on which tile in onPostExecute.
                NodeList Items = doc.getElementsByTagName("item");
                int IL = Items.getLength();
                dRef = new String[IL];
                dDistrict = new String[IL];
                dBuilding = new String[IL];
                dGross = new String[IL];
                dPrice = new String[IL];
                dHosprice = new String[IL];
                dGreenform = new String[IL];
                dRemark = new String[IL];
                dSubtitle = new String[IL];
                dThumbnail = new String[IL];

                for (int i = 0; i < IL; i++) {
                    Node OneItem = Items.item(i);
                    NodeList childNodes = OneItem.getChildNodes();
                    // Only direct children are examined, matched by name without regard to case
                    // and stored trimmed; text nodes between tags match no name. If a name repeats
                    // inside one item, the last one wins.
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node tmp = childNodes.item(j);
                        String nodeName = tmp.getNodeName();
                        if (nodeName.equalsIgnoreCase("building"))
                            dBuilding[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("ref"))
                            dRef[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("district"))
                            dDistrict[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("gross"))
                            dGross[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("price"))
                            dPrice[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("hosprice"))
                            dHosprice[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("greenform"))
                            dGreenform[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("remark"))
                            dRemark[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("subtitle"))
                            dSubtitle[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("thumbnail"))
                            dThumbnail[i] = tmp.getTextContent().trim();
                    }
                }
                // The same scan for agentitem elements, filling the agent arrays; their count need
                // not match the item count.
                NodeList agentItems = doc.getElementsByTagName("agentitem");
                int aIL = agentItems.getLength();
                dSno = new String[aIL];
                dEngname = new String[aIL];
                dPost = new String[aIL];
                dEmail = new String[aIL];
                dLicno = new String[aIL];
                dUsrid = new String[aIL];
                dIsagent = new String[aIL];
                dPic1 = new String[aIL];
                for (int i = 0; i < aIL; i++) {
                    Node OneItem = agentItems.item(i);
                    NodeList childNodes = OneItem.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node tmp = childNodes.item(j);
                        String nodeName = tmp.getNodeName();
                        if (nodeName.equalsIgnoreCase("sno"))
                            dSno[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("engname"))
                            dEngname[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("post"))
                            dPost[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("email"))
                            dEmail[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("licno"))
                            dLicno[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("usrid"))
                            dUsrid[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("isagent"))
                            dIsagent[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("pic1"))
                            dPic1[i] = tmp.getTextContent().trim();
                    }
                }


                // 第一手物業
                NodeList itemfh = doc.getElementsByTagName("itemfh");
                // The same scan for itemfh elements, whose count becomes the row count of the
                // first-hand list.
                int fhIL = itemfh.getLength();
                dfhRef = new String[fhIL];
                dfhBuilding = new String[fhIL];
                dfhEbuilding = new String[fhIL];
                dfhThumbnail = new String[fhIL];

                for (int i = 0; i < fhIL; i++) {
                    Node OneItem = itemfh.item(i);
                    NodeList childNodes = OneItem.getChildNodes();
                    for (int j = 0; j < childNodes.getLength(); j++) {
                        Node tmp = childNodes.item(j);
                        String nodeName = tmp.getNodeName();

                        if (nodeName.equalsIgnoreCase("building"))
                            dfhBuilding[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("ebuilding"))
                            dfhEbuilding[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("ref"))
                            dfhRef[i] = tmp.getTextContent().trim();
                        else if (nodeName.equalsIgnoreCase("thumbnail"))
                            dfhThumbnail[i] = tmp.getTextContent().trim();

                    }
                }


            } catch (Exception e) {
                // Any download or parse failure lands here. Arrays allocated before the failure
                // stay with their unfilled entries null, so dThumbnail is cleared and
                // onPostExecute shows nothing of them.
                dThumbnail = null;
                // The failure is reported through Dialog.connectionFailed and logged; the method
                // still returns normally, so onPostExecute runs and stops at its null check.
                Dialog.connectionFailed(activity);
                System.out.println("XML Pasing Excpetion = " + e);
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
        protected void onPostExecute(String result) {
            // Runs on the UI thread after doInBackground. Indices 0 to 5 fill the six top tiles,
            // and indices 6 to 8 fill the three property cards. The code therefore expects at
            // least nine item elements, each with a thumbnail child.
            super.onPostExecute(result);
            if (result.equals("XMLERROR")) {
                Dialog.connectionFailed(activity);
            }
            // nothing was loaded (download or parsing failed)
            if (dThumbnail == null) return;

            // A non-empty thumbnail is downloaded into the tile; an empty one shows the
            // placeholder and makes the view visible.
            if (dThumbnail[0].length()>0) {
                imageDownloader.download(dThumbnail[0], agentPhoto0);
            }else{
                agentPhoto0.setImageResource(R.drawable.placeholder);
                agentPhoto0.setVisibility(View.VISIBLE);
            }
            // Tapping a top tile opens the agent entry at the same index from the agentitem
            // arrays, while the tile's image and text come from the item arrays at that index.
            agentPhoto0.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(0);
                }
            });
            // The name field shows the building and the second field shows the district, each
            // falling back to "--" when empty.
            setTextView(R.id.textCname0, dBuilding[0],"--");
            setTextView(R.id.textEname0, dDistrict[0],"--");

            if (dThumbnail[1].length()>0) {
                imageDownloader.download(dThumbnail[1], agentPhoto1);
            }else{
                agentPhoto1.setImageResource(R.drawable.placeholder);
                agentPhoto1.setVisibility(View.VISIBLE);
            }
            agentPhoto1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(1);
                }
            });
            setTextView(R.id.textCname1, dBuilding[1],"--");
            setTextView(R.id.textEname1, dDistrict[1],"--");

            if (dThumbnail[2].length()>0) {
                imageDownloader.download(dThumbnail[2], agentPhoto2);
            }else{
                agentPhoto2.setImageResource(R.drawable.placeholder);
                agentPhoto2.setVisibility(View.VISIBLE);
            }
            agentPhoto2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(2);
                }
            });
            setTextView(R.id.textCname2, dBuilding[2],"--");
            setTextView(R.id.textEname2, dDistrict[2],"--");

            if (dThumbnail[3].length()>0) {
                imageDownloader.download(dThumbnail[3], agentPhoto3);
            }else{
                agentPhoto3.setImageResource(R.drawable.placeholder);
                agentPhoto3.setVisibility(View.VISIBLE);
            }
            agentPhoto3.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(3);
                }
            });
            setTextView(R.id.textCname3, dBuilding[3],"--");
            setTextView(R.id.textEname3, dDistrict[3],"--");

            if (dThumbnail[4].length()>0) {
                imageDownloader.download(dThumbnail[4], agentPhoto4);
            }else{
                agentPhoto4.setImageResource(R.drawable.placeholder);
                agentPhoto4.setVisibility(View.VISIBLE);
            }
            agentPhoto4.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(4);
                }
            });
            setTextView(R.id.textCname4, dBuilding[4],"--");
            setTextView(R.id.textEname4, dDistrict[4],"--");

            if (dThumbnail[5].length()>0) {
                imageDownloader.download(dThumbnail[5], agentPhoto5);
            }else{
                agentPhoto5.setImageResource(R.drawable.placeholder);
                agentPhoto5.setVisibility(View.VISIBLE);
            }
            agentPhoto5.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openAgentProp(5);
                }
            });
            setTextView(R.id.textCname5, dBuilding[5],"--");
            setTextView(R.id.textEname5, dDistrict[5],"--");

            if (dThumbnail[6].length()>0) {
                imageDownloader.download(dThumbnail[6], imagePhoto0);
            }else{
                imagePhoto0.setImageResource(R.drawable.placeholder);
                imagePhoto0.setVisibility(View.VISIBLE);
            }
            imagePhoto0.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openItem(6);
                }
            });
            // Property cards show building, subtitle, gross area, price and remark for items 6 to
            // 8; the price goes through setPriceView, so the greenform flag decides its styling.
            setTextView2(R.id.textBuilding0, dBuilding[6],"--");
            setTextView2(R.id.textSubtitle0, dSubtitle[6],"--");
            setTextView(R.id.textGross0, dGross[6],"--");
            setPriceView(R.id.textPrice0,dPrice[6],dHosprice[6],dGreenform[6]);
            setTextView(R.id.textRemark0, dRemark[6],"");
            // favoriteList is read once in onViewCreated, so these starting icons reflect the
            // favorites at that moment. Later taps change the icon directly in the handler below.
            // The test looks for the ref among the stored comma-separated entries.
            if (Arrays.asList(favoriteList.split(",")).contains(dRef[6])) {
                icon_myfav1.setImageResource(R.drawable.icon_proplist_fav_on);
            }else{
                icon_myfav1.setImageResource(R.drawable.icon_proplist_fav_off);
            }
            icon_myfav1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    // When addFavoriteItem returns true the icon switches to the off image,
                    // otherwise to the on image, so the icon follows that call's result rather
                    // than favoriteList, which is not updated here.
                    if (myFavUtility.addFavoriteItem(activity,dRef[6]))
                        icon_myfav1.setImageResource(R.drawable.icon_proplist_fav_off);
                    else
                        icon_myfav1.setImageResource(R.drawable.icon_proplist_fav_on);
                    // MainActivity's favorites button is updated only while at least one favorite
                    // is stored; the cast needs the host to be a MainActivity.
                    if (myFavUtility.getFavoriteList(activity).length>0)
                        ((MainActivity) activity).changeMyfavbtn();
                }
            });

            if (dThumbnail[7].length()>0) {
                imageDownloader.download(dThumbnail[7], imagePhoto1);
            }else{
                imagePhoto1.setImageResource(R.drawable.placeholder);
                imagePhoto1.setVisibility(View.VISIBLE);
            }
            imagePhoto1.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openItem(7);
                }
            });
            setTextView2(R.id.textBuilding1, dBuilding[7],"--");
            setTextView2(R.id.textSubtitle1, dSubtitle[7],"--");
            setTextView(R.id.textGross1, dGross[7],"--");
            setPriceView(R.id.textPrice1,dPrice[7],dHosprice[7],dGreenform[7]);
            setTextView(R.id.textRemark1, dRemark[7],"");
            // The match is on whole entries: with favoriteList "A1,B2", ref "B2" turns the icon on
            // but ref "B" leaves it off.
            if (Arrays.asList(favoriteList.split(",")).contains(dRef[7])) {
                icon_myfav2.setImageResource(R.drawable.icon_proplist_fav_on);
            }else{
                icon_myfav2.setImageResource(R.drawable.icon_proplist_fav_off);
            }
            icon_myfav2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (myFavUtility.addFavoriteItem(activity,dRef[7]))
                        icon_myfav2.setImageResource(R.drawable.icon_proplist_fav_off);
                    else
                        icon_myfav2.setImageResource(R.drawable.icon_proplist_fav_on);
                    if (myFavUtility.getFavoriteList(activity).length>0)
                        ((MainActivity) activity).changeMyfavbtn();
                }
            });

            if (dThumbnail[8].length()>0) {
                imageDownloader.download(dThumbnail[8], imagePhoto2);
            }else{
                imagePhoto2.setImageResource(R.drawable.placeholder);
                imagePhoto2.setVisibility(View.VISIBLE);
            }
            imagePhoto2.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    openItem(8);
                }
            });
            setTextView2(R.id.textBuilding2, dBuilding[8],"--");
            setTextView2(R.id.textSubtitle2, dSubtitle[8],"--");
            setTextView(R.id.textGross2, dGross[8],"--");
            setPriceView(R.id.textPrice2,dPrice[8],dHosprice[8],dGreenform[8]);
            setTextView(R.id.textRemark2, dRemark[8],"");
            // The third card uses the same rule for item 8 and icon_myfav3.
            if (Arrays.asList(favoriteList.split(",")).contains(dRef[8])) {
                icon_myfav3.setImageResource(R.drawable.icon_proplist_fav_on);
            }else{
                icon_myfav3.setImageResource(R.drawable.icon_proplist_fav_off);
            }
            icon_myfav3.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (myFavUtility.addFavoriteItem(activity,dRef[8]))
                        icon_myfav3.setImageResource(R.drawable.icon_proplist_fav_off);
                    else
                        icon_myfav3.setImageResource(R.drawable.icon_proplist_fav_on);
                    if (myFavUtility.getFavoriteList(activity).length>0)
                        ((MainActivity) activity).changeMyfavbtn();
                }
            });

            // These are reference copies, so the afh and dfh fields point at the same arrays until
            // the next load assigns new ones.
            afhRef = dfhRef;
            afhBuilding = dfhBuilding;
            afhEbuilding = dfhEbuilding;
            afhThumbnail = dfhThumbnail;

            // Each completed load installs a new adapter, which replaces any earlier list content.
            rv2.setAdapter(new ftListAdapter(activity));

        }
    }


    /**
     * Lists first-hand properties from the afh arrays; row count, names and thumbnails all come
     * from the same index.
     */
    public class ftListAdapter extends RecyclerView.Adapter<ftListAdapter.ViewHolder> {

        private Context context;
        ftListAdapter(Context context) {
            this.context = context;
        }

        /**
         * Holds the row's views; the click handler reads the adapter position when tapped, not
         * when created, so rows reused for other positions open the right entry.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            ImageView rv_item_image;
            TextView rv_item_bname,rv_item_ebname;

            public ViewHolder(View layout) {
                super(layout);

                try {
                    layout.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            // NO_POSITION is returned while a row is not bound to a current
                            // adapter position, and the tap is ignored in that case.
                            int position=ViewHolder.this.getAdapterPosition();
                            if (position==RecyclerView.NO_POSITION)
                            {
                                return;
                            }
                            // 連接第一手物業詳情
                            Intent intent = new Intent(activity, WebViewer.class);
                            Bundle bundle = new Bundle();
                            // The detail link adds the language parameter, while the share link
                            // keeps only the ref, so shared links carry no language choice.
                            String urlAddress = "http://firsthand.example/firsthand_detail_app.php?id="+afhRef[position];
                            bundle.putString("title", Language.MyLocalizedString(activity,R.string.Firsthand_Detail));
                            bundle.putString("link", urlAddress+"&lang="+Language.getLang(activity));
                            bundle.putString("sharelink", urlAddress);
                            bundle.putString("urlpage", "firsthanddetail");
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    });
                }catch (Exception ex){

                }
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
            // Inflated against the parent for its layout parameters but not attached, because
            // RecyclerView attaches rows itself.
            View listItem = LayoutInflater.from(context).inflate(R.layout.hfirsthandlistitem, parent, false);
            ViewHolder vh = new ViewHolder(listItem);
            vh.rv_item_image = listItem.findViewById(R.id.imageThumbnail);
            vh.rv_item_bname = listItem.findViewById(R.id.textBname);
            vh.rv_item_ebname = listItem.findViewById(R.id.textEbname);
            // The holder is also stored as the view's tag, so code holding only the view can get
            // it back.
            listItem.setTag(vh);
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {

            // Both names are set before the thumbnail step, so they show even if that step fails.
            holder.rv_item_bname.setText(afhBuilding[position]);
            holder.rv_item_ebname.setText(afhEbuilding[position]);
            try {
                    // An empty thumbnail shows the placeholder; a non-empty one is fetched by the
                    // shared downloader into the recycled image view.
                    if (afhThumbnail[position].length()>0) {
                        imageDownloader.download(afhThumbnail[position], holder.rv_item_image);
                    }else{
                        holder.rv_item_image.setImageResource(R.drawable.placeholder);
                        holder.rv_item_image.setVisibility(View.VISIBLE);
                    }
            }catch (Exception ex){}
        }

        @Override
        public int getItemCount() {
            // The afh arrays are all allocated with the itemfh count, so afhRef's length matches
            // the length of every array read in onBindViewHolder.
            return afhRef.length;
        }
    }


}
