/*
 * Holds key-checked getters that fall back to a default for optional JSON fields, index removal
 * for JSONArray done by rebuilding the array, and conversion of multi-page articles into a list
 * with one JsonArticle per page. convertToHorizontalOnly reads the orientation from the static
 * publicationsettings and fills landscape pages, portrait pages or both.
 */
package com.allalin.androidreader.topbar;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//JSON helpers; also builds the horizontal only JsonArticle array
public class JsonHelper {
	public JsonHelper () {}
	
	/* Getters to check if a json object has a key before returning its value */
	public String getString(JSONObject jsonArticle, String key) {
		// A missing key yields "". org.json coerces a present number, so 12 comes back as "12".
		String value="";
		try {
			if (jsonArticle.has(key)) {
				value=jsonArticle.getString(key);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return value;
	}
	public int getInt(JSONObject jsonArticle, String key) {
		// A missing key or a non-numeric value yields 0. Numeric text such as "7" is coerced to 7,
		// and 7.9 is truncated to 7.
		int value=0;
		try {
			if (jsonArticle.has(key)) {
				value=jsonArticle.getInt(key);	
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}		
		return value;
	}
	public boolean getBool(JSONObject jsonArticle, String key, boolean defaultValue) {
		boolean value=defaultValue;
		try {
			// org.json accepts a real boolean or the text "true"/"false"; any other value throws
			// and the default is kept.
			if (jsonArticle.has(key)) value=jsonArticle.getBoolean(key);
		} catch(JSONException e) {
			//just return default value
		}
		return value;
	}
	
	/**
	 * Helper to easily remove an item from a JSONArray
	 * @param idx The array index to remove.
	 * @param from The source array.
	 * @return The resulting array.
	 */
	public static JSONArray remove(final int idx, final JSONArray from) {
	    // asList drops non-object entries, so idx counts only objects: for [a, 5, b], remove(1, …)
	    // removes b, and the 5 is lost from the result. An idx outside the list throws
	    // IndexOutOfBoundsException.
	    final List<JSONObject> objs = asList(from);
	    objs.remove(idx);

	    // `from` is only read, so callers must use the returned array, as BookmarkHandler does
	    // when it reassigns its field.
	    final JSONArray ja = new JSONArray();
	    for (final JSONObject obj : objs) {
	        ja.put(obj);
	    }

	    return ja;
	}
	
	/**
	 * Converts a JSONArray to a List of JSONOjects
	 * @param ja JSONArray
	 * @return a List of the JSONOjects
	 */
	public static List<JSONObject> asList(final JSONArray ja) {
	    final int len = ja.length();
	    final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
	    for (int i = 0; i < len; i++) {
	        // optJSONObject returns null for an entry that is not an object, and that entry is
	        // skipped.
	        final JSONObject obj = ja.optJSONObject(i);
	        if (obj != null) {
	            result.add(obj);
	        }
	    }
	    return result;
	}
	
	/**
	 * Example: an article of three pages yields three entries numbered 0, 1 and 2, and only the
	 * first has showInScrubber set.
	 */
	public static ArrayList<JsonArticle> convertToHorizontalOnly(ArrayList<JsonArticle> allJsonArticles) {
		ArrayList<JsonArticle> horizontalOnlyArticles = new ArrayList<JsonArticle>();
		
		// Only "both", "landscape" and "portrait" are handled; any other value leaves both page
		// sets unset on every converted article.
		String orientation = TwixlReaderAndroidActivity.publicationsettings.getOrientation();
		for (JsonArticle jsonArticle: allJsonArticles) {
			for (int i=0 ; i<jsonArticle.getPageCount() ; i++) {
			
				JsonArticle convertedArticle = new JsonArticle();
				
				convertedArticle.setAuthor(jsonArticle.getAuthor());
				convertedArticle.setDescription(jsonArticle.getDescription());
				boolean showInScrubber=i==0;
				convertedArticle.setShowInScrubber(showInScrubber);
				convertedArticle.setName(jsonArticle.getName());
				convertedArticle.setArticleNumber(i);
				
				if (orientation.equals("both") || orientation.equals("landscape")) {
					// Relies on the landscape list having an entry at every index below
					// getPageCount().
					JsonOrientationPage landPage = jsonArticle.getLand_Pages().get(i);
					String landscapeArticleTitle = jsonArticle.getLand_Pages().getTitle();
					String landscapeArticleTagline = jsonArticle.getLand_Pages().getTagline();
					// The article's own title and tagline win; the orientation's values are used
					// only when the article's are empty.
					String title = jsonArticle.getTitle().isEmpty() ? landscapeArticleTitle : jsonArticle.getTitle();
					String tagline = jsonArticle.getTagLine().isEmpty() ? landscapeArticleTagline : jsonArticle.getTagLine();
					// Each converted article holds a single page, so that page is numbered 0.
					landPage.setPageNumber(0);
					convertedArticle.setLandPages(new JsonPage(landPage, title, tagline, jsonArticle.getArticleUrlString()));
				}
				if (orientation.equals("both") || orientation.equals("portrait")) {
					JsonOrientationPage portPage = jsonArticle.getPort_Pages().get(i);
					String portraitArticleTitle = jsonArticle.getPort_Pages().getTitle();
					String portraitArticleTagline = jsonArticle.getPort_Pages().getTagline();
					String title = jsonArticle.getTitle().isEmpty() ? portraitArticleTitle : jsonArticle.getTitle();
					String tagline = jsonArticle.getTagLine().isEmpty() ? portraitArticleTagline : jsonArticle.getTagLine();
					portPage.setPageNumber(0);
					convertedArticle.setPortPages(new JsonPage(portPage, title, tagline, jsonArticle.getArticleUrlString()));
				}
					
				horizontalOnlyArticles.add(convertedArticle);
			}
		}
		
		return horizontalOnlyArticles;
	}
	
	
}
