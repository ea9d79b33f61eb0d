package hk.obvotix.richland;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Favorites are kept as one comma-separated string under "favorites" in the default preferences,
 * newest first. Items must not contain commas, since reads split on them.
 */
public class myFavUtility {

	/**
	 * Toggles an item. A new item goes to the front and the call returns false; an existing one is
	 * removed and it returns true. For example, "b,a" plus "c" gives "c,b,a", and "b,a" plus "b"
	 * gives "a". Empty entries are dropped on every write.
	 */
	static boolean addFavoriteItem(Activity act, String newitemuri){
		boolean dup_flag = false;
		String strFavList = "";
		//check duplication
		String strCheckExisting = getStringFromPreferences(act, null, "favorites");
		if (strCheckExisting != null) {//not null
			String[] fav_dir;
			String new_favlist = "";
			fav_dir = getFavoriteList(act);
			for(int i=0;i<fav_dir.length;i++){
	        	//check if the items already in the list
				if(newitemuri.equals(fav_dir[i])){	
        			dup_flag = true;
	        	}else{
	        		if(!fav_dir[i].equals(""))
	        		{
	        			if(!new_favlist.equals(""))new_favlist += ",";
	        			new_favlist += fav_dir[i];
	        		}
	        	}
			}
			if(!dup_flag){	//not duplicated
				if(!new_favlist.equals("")){
					new_favlist = newitemuri + "," + new_favlist;
				}else{
					new_favlist = newitemuri;
				}
				strFavList = new_favlist;
			}else{			
				strFavList = new_favlist;
			}
		}else
		{	//initially
			strFavList = newitemuri;
		}
		if(putStringInPreferences(act, strFavList, "favorites")){
			if(dup_flag){
				return true;
			}
			else{
				return false;
			}
		}else{
			return true;
		}
	}
	
	public static String getFavoriteString(Activity context) {	//get Favorite String
		return getStringFromPreferences(context, null, "favorites");
	}
	
	static String[] getFavoriteList(Activity context) { //get Favorite list
		String dir = getStringFromPreferences(context, null, "favorites");
		if (dir !=null){
			return dir.split(",");
		}else{
			// A missing key gives the same single empty entry that splitting "" does.
			return new String[] { "" };
		}
	}
	
	static int getTotalFav(Activity context) {
		String dir = getStringFromPreferences(context, null, "favorites");
		if (dir !=null){
			String[] fav_dir = dir.split(",");
			// Splitting an empty string yields one empty element, which counts as zero.
			if(fav_dir[0].length()>0)
				return fav_dir.length;
			else
				return 0;
		}else{
			return 0;
		}
	}
	
	private static boolean putStringInPreferences(Activity context,
			String value, String key) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(key, value);
		// apply() writes in the background, so the result is always true.
		editor.apply();
		return true;
	}
	
	static boolean clearAllStringInPreferences(Activity context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		// Writes "" rather than removing the key, so later reads see an empty list instead of
		// null.
		editor.putString("favorites", "");
		editor.apply();
		return true;
	}

	static String getStringFromPreferences(Activity context,
			String defaultValue, String key) {
		SharedPreferences pref =PreferenceManager.getDefaultSharedPreferences(context); 
		return pref.getString(key, defaultValue);
	}

	@SuppressWarnings("unused")
	private static String[] convertStringToArray(String dir) {
		String[] fav_dir;
		if (dir.length()>0) {
			fav_dir = dir.split(",");
			return fav_dir;
		}else{
			fav_dir = new String[1];
		}
		return fav_dir;
	}
}
