/*
 * Keeps a per-publication list of bookmarks in memory, each a JSON object with integer "article"
 * and "page" values, and mirrors the whole list as one JSON string in the private "PublicationDb"
 * preferences. The preference key joins the package name and ReaderApplication.subPath, so each
 * sub-path has its own list. The constructor loads the stored string once. addBookmark and
 * removeBookmark edit the in-memory array and then write all of it back, while isBookmark only
 * scans memory. Setting the static update_found flag before construction makes the next load erase
 * the stored list first.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.content.SharedPreferences;

import com.allalin.androidreader.ReaderApplication;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Stores bookmarks as article/page pairs in a JSON array in the shared preferences
public class BookmarkHandler {
	
    private SharedPreferences settings; 
	public static final String DB_NAME="PublicationDb";
	private Context mContext;
	JSONArray mBookmarks;
	/**
	 * Static, so it is shared by every instance; the first load that sees it resets it to false,
	 * and only that load clears storage.
	 */
	public static boolean update_found=false;

    public BookmarkHandler (Context context) {
    	mBookmarks=new JSONArray();
    	mContext=context;
    	initJsonDb();
    }
    
// initializes prefs, creates Json
	private void initJsonDb() {
		settings = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
        try {
			parseBookmarks();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void parseBookmarks() throws JSONException {
		
		// Clearing must come before the read below, so the read finds the blanked entry and the
		// array stays empty.
		if (update_found) {
			update_found=false;
			clearBookmarks();
		}
		
    	String strJson=settings.getString(getTablename(), "");
    	// A missing or empty entry keeps the empty array from the constructor; malformed text
    	// throws JSONException, which initJsonDb catches, also leaving the array empty.
    	if (strJson!=null && !strJson.isEmpty()) {
    		mBookmarks= new JSONArray(strJson);
    	}
	}
	/**
	 * No duplicate check: adding (2,5) twice stores two entries, and one removeBookmark(2,5) then
	 * deletes only the first, so isBookmark(2,5) stays true.
	 */
	public void addBookmark(int article, int page) {
		try {
			JSONObject bookmark = new JSONObject();
			bookmark.put("article", article);
			bookmark.put("page", page);
			mBookmarks.put(bookmark);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Runs even if building the object failed, and then rewrites the unchanged array.
		saveToDb();
	}
	public void removeBookmark(int article, int page) {
		// Removing a pair that is not stored still rewrites the same array to storage.
		int index = findBookmark(article, page);
		if (index!=-1) {
			mBookmarks = JsonHelper.remove(index, mBookmarks);
		}
		saveToDb();
	}
	public boolean isBookmark(int article, int page) {
		int index = findBookmark(article, page);
		if (index==-1) return false;
		else return true;
	}

	/**
	 * Builds a probe object and returns the index of the first entry whose article and page equal
	 * it, or -1 when nothing matches or a JSONException stops the scan.
	 */
	private int findBookmark(int article, int page) {
		JSONObject bookmark_object;
		try {
			JSONObject bookmark = new JSONObject();
			bookmark.put("article",article);
			bookmark.put("page", page);
			for (int i=0 ; i<mBookmarks.length() ; i++) {
				bookmark_object = (JSONObject) mBookmarks.get(i);
				if (jsonObjectMatch(bookmark, bookmark_object)) {
					return i;
				}
			}
			return -1; // not found
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	// compares article and page as integers, not strings
	private boolean jsonObjectMatch(JSONObject bookmark, JSONObject currentPage) {
		try {
			int bookmark_article = bookmark.getInt("article");
			int bookmark_page = bookmark.getInt("page");
			int currentPage_article = currentPage.getInt("article");
			int currentPage_page = currentPage.getInt("page");
			// Example: stored {"article":2,"page":5} matches a lookup of (2,5) but not (2,4); an
			// entry missing either key throws and counts as no match.
			if (bookmark_article==currentPage_article && bookmark_page==currentPage_page) return true;
			else return false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	private void saveToDb() {
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString(getTablename(), mBookmarks.toString());
    	// commit writes synchronously, so the data is on disk when this returns.
    	editor.commit();
	}
   
	private String getTablename() {
		// Example: package "com.example.reader" with subPath "mag1" gives the key
		// "com.example.reader/mag1", since Android's separator is "/".
		return mContext.getPackageName()+File.separator+ReaderApplication.subPath;
	}
	
	//removes all saved bookmarks
	public boolean clearBookmarks() {
		
	   // Returns commit's success flag. Only the stored string is blanked; the loaded array is not
	   // touched here.
	   SharedPreferences.Editor editor = mContext.getSharedPreferences(DB_NAME, Context.MODE_PRIVATE).edit();
	   editor.putString(getTablename(), "");
	   	return editor.commit();
	}
}
