/*
 * Parses a publication XML file with SAX on a background thread. On the main thread it then stores
 * the results in static fields of TwixlReaderAndroidActivity and either shows an error screen or
 * renders the publication. doInBackground returns null when the file is missing, false on any
 * setup or parse failure, and true on success. onPostExecute turns these results, plus an empty
 * article list or invalid orientation settings, into error messages. Articles and the JSON article
 * data are converted to horizontal-only form when the data model is 3 and the publication is
 * marked horizontal only.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.extra.ActivityLauncher;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.topbar.JsonHelper;
import com.allalin.androidreader.topbar.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class PublicationParsingTask extends AsyncTask<Context, Void, Boolean> {

	private final String TAG = "com.allalin.androidreader.tasks.ParsingTask";

	TwixlReaderAndroidActivity mActivity;
	/**
	 * Created in doInBackground before the file is opened, so it is set whenever parsing got that
	 * far.
	 */
	PublicationXmlHandler myPublicationXmlHandler;

	String publication_filename;

	public PublicationParsingTask(TwixlReaderAndroidActivity context, String file_name) {
		mActivity = context;
		publication_filename = file_name;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// Articles and settings are copied from the handler before the result is checked, so after
		// a failed parse they hold whatever the handler collected.
		TwixlReaderAndroidActivity.articles = myPublicationXmlHandler.getArticles();
		TwixlReaderAndroidActivity.publicationsettings = myPublicationXmlHandler.getPublicationSettings();

		if (horizontalOnlyConversionNeeded()) {
			long start = System.currentTimeMillis();
			TwixlReaderAndroidActivity.articles = Article.convertToHorizontalOnly(TwixlReaderAndroidActivity.articles);
			// The elapsed time is used only for the debug log line.
			long elapsedMs = System.currentTimeMillis() - start;
			TMLog.d(getClass(), "Horizontal only convertion done in " + elapsedMs + " ms");
		}

		// Also get the JSON'ed publication details
		JsonParser json_parser = new JsonParser();
		// parse may return null, and conversion is skipped in that case.
		TwixlReaderAndroidActivity.json_articles = json_parser.parse();
		if (horizontalOnlyConversionNeeded() && TwixlReaderAndroidActivity.json_articles != null) {
			TwixlReaderAndroidActivity.json_articles = JsonHelper.convertToHorizontalOnly(TwixlReaderAndroidActivity.json_articles);
		}

		// null means the file was not found, and the message includes the publication root path.
		// false means a parser or I/O error.
		if (result == null) {
			ActivityLauncher.launchError(mActivity, mActivity.getString(R.string.errorPublicationNotFound, FileLocator.getPathForUrl("", mActivity)));

		} else if (!result) {
			// Invalid XML exception
			showParsingErrorScreen(R.string.errorwhileparsing);
		} else if (TwixlReaderAndroidActivity.articles.isEmpty()) {
			// No articles found
			showParsingErrorScreen(R.string.noarticlesfound);
		} else if (!TwixlReaderAndroidActivity.publicationsettings.isValidPublication()) {
			// Incorrect orientations
			showParsingErrorScreen(R.string.incorrectorientations);

		} else {
			// Orientation and the article-to-page map are reset before the start position is
			// written into ReaderApplication and the view is rendered.
			Util.resetSensorToOrientation(mActivity);
			Util.resetArticlemap();

			if (ReaderApplication.appType == Publication.Type.library) {
				staticLibGoToArticleAndPageCheck();
			}
			mActivity.renderXML();
		}
	}

	private void showParsingErrorScreen(int messageId) {
		String errorMessage = null;
		// A zero id names no string resource, so fixed text is used instead.
		if (messageId == 0) {
			errorMessage = "An unknown error has occurred while parsing the publication.";
		} else {
			errorMessage = mActivity.getResources().getString(messageId);
		}
		ActivityLauncher.launchError(mActivity, errorMessage);
	}

	private void staticLibGoToArticleAndPageCheck() {
		// getExtras() is used directly, so the launching intent must carry extras. Missing keys
		// default to -1 or null.
		int gotoIntArticle = mActivity.getIntent().getExtras().getInt("gotoIntArticle", -1);
		int gotoPage = mActivity.getIntent().getExtras().getInt("gotoPage", -1);
		String gotoStringArticle = mActivity.getIntent().getExtras().getString("gotoStringArticle");
		// A name overrides the numeric index, and matching ignores case, with the last match
		// winning. With a name, the page is treated as 1-based and shifted down: for example, page
		// 3 becomes index 2.
		if (gotoStringArticle != null) {
			for (int i = 0; i < TwixlReaderAndroidActivity.articles.size(); i++) {
				Article article = TwixlReaderAndroidActivity.articles.get(i);
				if (article.getName().equalsIgnoreCase(gotoStringArticle)) {
					gotoIntArticle = i;
					if (gotoPage != -1) {
						gotoPage = gotoPage - 1;
					}
				}
			}
		}

		// A missing or out-of-range index falls back to the first article. The page is stored only
		// if it is below the page count for the current orientation: for example, 5 portrait pages
		// accept 0 to 4.
		if (gotoIntArticle != -1 && TwixlReaderAndroidActivity.articles.size() > gotoIntArticle) {
			ReaderApplication.currentArticle = gotoIntArticle;
			if (gotoPage != -1 && (TwixlReaderAndroidActivity.isPortrait ? TwixlReaderAndroidActivity.articles.get(gotoIntArticle).getPortpages().size() : TwixlReaderAndroidActivity.articles.get(gotoIntArticle).getLandpages().size()) > gotoPage) {
				ReaderApplication.articlemap.put(gotoIntArticle, gotoPage);
			}
		} else {
			ReaderApplication.currentArticle = 0;
		}

	}

	@Override
	protected Boolean doInBackground(Context... context) {

		// The activity passed to execute replaces the one given to the constructor, and the cast
		// requires a TwixlReaderAndroidActivity.
		mActivity = (TwixlReaderAndroidActivity) context[0];
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				TMLog.e(this.getClass(), "Could not disable external entities", e);
			}
			myPublicationXmlHandler = new PublicationXmlHandler(mActivity);
			xr.setContentHandler(myPublicationXmlHandler);
			FileInputStream fis;
			try {
				TMLog.d(this.getClass(), "Publication filename: " + publication_filename);
				// A missing file makes the method return null, which onPostExecute reports as
				// publication not found.
				File filePath = FileLocator.getPathForUrl(publication_filename);
				TMLog.d(this.getClass(), "Trying to parse: " + filePath.getAbsolutePath());
				fis = new FileInputStream(filePath);
			} catch (FileNotFoundException e) {
				TMLog.e(this.getClass(), "Parsing failed", e);
				return null;
			}
			InputSource inputSource = new InputSource(fis);
			// Declares the byte stream to the parser as UTF-8.
			inputSource.setEncoding("UTF-8");
			try {
				xr.parse(inputSource);
			} finally {
				// Closes the stream even when the parser or the handler throws.
				fis.close();
			}
		} catch (Exception e) {
			// Any other failure, including a SAXException raised by the handler, yields false.
			TMLog.e(this.getClass(), "IOException", e);
			return false;
		}

		return true;
	}

	private boolean horizontalOnlyConversionNeeded() {
		Publication publication = TwixlReaderAndroidActivity.publicationsettings;
		// Both conditions are required: for example, a horizontal-only publication with data model
		// 2 is left unchanged.
		return publication.getDataModel() == 3 && publication.isHorizontalOnly();
	}

	private boolean isConvertedPDFToPublication() {
		Publication publication = TwixlReaderAndroidActivity.publicationsettings;
		return publication.isConvertedPDFToPublication();
	}
}
