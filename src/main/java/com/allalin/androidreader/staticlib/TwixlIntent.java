package com.allalin.androidreader.staticlib;

import android.content.Context;
import android.content.Intent;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;

/**
 * Intent for a library called by you applications. After creation and providing
 * extra information, pass this intent to `startActivity`.
 * 
 */
public class TwixlIntent extends Intent {

	/** Construct a new twixIntent 
	 * @param context context of the Android application
	 * @param APIKey your API key, provided by Twixl MeS
	 * @param publicationPath path of your publication. Provided by Twixl MeS
	 * @param useOldScrubber Use the older horizontal scrubber. 
	 */
	public TwixlIntent(Context context, String APIKey, String publicationPath, boolean useOldScrubber) {
		// Reader state lives in static fields, so context and path are set before the key check
		// and stay set even when the key is rejected.
		ReaderApplication.setAppContext(context);
		ReaderApplication.subPath = publicationPath; 

		TwixlReaderApiKey apiKey = new TwixlReaderApiKey(APIKey, context);

		if (apiKey.isValid()) {
			setClass(context, TwixlReaderAndroidActivity.class);

			putExtra("appPath", publicationPath);
			putExtra("appType", "library");
			putExtra("showNagScreen", apiKey.getShowNagScreen()); 
			putExtra("useOldScrubber", useOldScrubber);
			
			Util.readPlist(context);
		} else {
			// A rejected key makes construction fail, so no intent can be started; the message
			// carries the numbered error from the key.
			throw new RuntimeException(apiKey.getError());
		}
	}

	/**
	 * Let the TwixlPublication open on a certain article at a given page.
	 * @param articleName The normalized name of the article to open.
	 * @param pageNumber The number of the page in the article.
	 */
	public void setPageForArticleName(String articleName, int pageNumber) {
		if (pageNumber < 0) {
			throw new NullPointerException("Page must be greater than 0");
		}
		putExtra("gotoPage", pageNumber);
		putExtra("gotoStringArticle", articleName);
		// Only one article target is kept: the name set here replaces any article number set
		// earlier.
		if (getExtras().containsKey("gotoIntArticle")) {
			removeExtra("gotoIntArticle");
		}
	}

	/**
	 * Let the TwixlPublication open on a certain article at a given page.
	 * @param articleNumber The number of the article to open.
	 * @param pageNumber The number of the page in the article.
	 */
	public void setPageForArticleNumber(int articleNumber, int pageNumber) {
		if (pageNumber < 0) {
			throw new NullPointerException("Page must be greater than 0");
		}
		putExtra("gotoPage", pageNumber);
		putExtra("gotoIntArticle", articleNumber);
		// Same rule as the name setter: the number replaces any earlier name.
		if (getExtras().containsKey("gotoStringArticle")) {
			removeExtra("gotoStringArticle");	
		}
	}

}
