/*
 * Reads the publication's JSON file from disk as UTF-8 text, parses it as an array of article
 * objects, and maps each one to a JsonArticle with optional landscape and portrait page sets. The
 * file name is derived from the activity's static publicationFilename. parse sets
 * UITopbar.jsonFound to true once the top-level array is parsed, and to false on any failure, in
 * which case it returns null. Page numbers are 1-based in the file and stored 0-based.
 */
package com.allalin.androidreader.topbar;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.JsonPage;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Parses the publication's json file, a top level array of articles
 * with optional "landscape" and "portrait" page lists.
 */
public class JsonParser {
	public final String TAG=JsonParser.class.getName();
	JsonHelper jsonHelper;




	public JsonParser() {}

	public ArrayList<JsonArticle> parse() {

		// parsePublicationJson and parseDetailPage both use this helper, so they work only after
		// parse has set it.
		jsonHelper=new JsonHelper();

		try {
			String json_filename = getJsonFilename();

			InputStream is = new FileInputStream(FileLocator.getPathForUrl(json_filename));
			// readLine strips line ends, and the appended "\n" puts them back; this has no effect
			// on the JSON parse.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			JSONArray allArticlesJson = new JSONArray(sb.toString());
			// Set once the top-level array parses; later errors inside articles do not reset it.
			UITopbar.jsonFound=true;
			return parsePublicationJson(allArticlesJson);
		} catch (Exception e) {
			UITopbar.jsonFound=false;
			TMLog.e(getClass(), "Error parsing json "+e.toString());
		}
		return null;
	}



    /**
     * Example: "issue-2-news.xml" becomes "issue-2-news.json", and the part after the last "-"
     * gives "news.json". Every "xml" in the name is replaced, not only the extension. Returns null
     * when no publication file is set.
     */
    public static String getJsonFilename() {
        String xml = TwixlReaderAndroidActivity.publicationFilename;
        if (xml == null) return null;
        String json = xml.replace("xml", "json");
        String name_parts[] = json.split("-");
        return name_parts[name_parts.length - 1];
    }


    /**
     * The first JSONException ends the loop, and the articles already parsed are still returned: a
     * bad entry at index 2 yields only indices 0 and 1.
     */
    private ArrayList<JsonArticle> parsePublicationJson(JSONArray allArticlesJson) {

		ArrayList<JsonArticle> parsed_articles = new ArrayList<JsonArticle>();
		try {
		for (int i=0 ; i<allArticlesJson.length() ; i++) {
			JsonArticle article = new JsonArticle();
			JSONObject json_article = allArticlesJson.getJSONObject(i);

			if (json_article!=null) {
				// Optional fields: showInScrubber defaults to false, and author, description and
				// name default to "".
				article.setShowInScrubber(jsonHelper.getBool(json_article, "showInScrubber",false));
				article.setAuthor(jsonHelper.getString(json_article, "author"));
				article.setDescription(jsonHelper.getString(json_article, "description"));
				article.setName(jsonHelper.getString(json_article, "name"));

				// An article without an orientation key leaves that page set unset.
				if (json_article.has("landscape")) {
					article.setLandPages(parseOrientation(json_article, "landscape"));
				}
				if (json_article.has("portrait")) {
					article.setPortPages(parseOrientation(json_article, "portrait"));
				}
				parsed_articles.add(article);
			}
		}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return parsed_articles;
	}




	private JsonPage parseOrientation(JSONObject json_article, String orientation) throws JSONException {

		JSONObject json_pages = json_article.getJSONObject(orientation);
		JsonPage orientation_page = new JsonPage();

		// "title" is required, and its absence throws into parsePublicationJson's catch. "tagline"
		// is optional and defaults to "".
		orientation_page.setTitle(json_pages.getString("title"));		
		if (json_pages.has("tagline")) {
			orientation_page.setTagline(json_pages.getString("tagline"));
		}
		else {
			orientation_page.setTagline("");
		}
		ArrayList<JsonOrientationPage> detail_pages = parseDetailPage(json_pages);
		orientation_page.setDetailPages(detail_pages);			

		return orientation_page;
	}


	private ArrayList<JsonOrientationPage> parseDetailPage(JSONObject json_detail_pages) throws JSONException {

		// "pages" is required; a missing array throws just as a missing title does.
		JSONArray json_pages_detail = json_detail_pages.getJSONArray("pages");
		ArrayList<JsonOrientationPage> detailPages = new ArrayList<JsonOrientationPage>();

		for (int j=0 ; j<json_pages_detail.length() ; j++) {

			JSONObject detail = json_pages_detail.getJSONObject(j);
			JsonOrientationPage orientation_page = new JsonOrientationPage();
			orientation_page.setThumb(jsonHelper.getString(detail, "thumb"));
			orientation_page.setText(jsonHelper.getString(detail, "textContents"));
			// Example: "number": 1 is stored as 0. A missing "number" reads as 0 and is stored as
			// -1.
			orientation_page.setPageNumber((jsonHelper.getInt(detail, "number")-1)); //-1 to start at zero
			detailPages.add(orientation_page);
		}
		return detailPages;
	}

}
