package com.allalin.androidreader.staticlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Page;

import java.util.ArrayList;

/**
 * Runs your code when the twixl reader changes articles, page or loads an
 * asset. This contains a receiver that needs to be extended by you.
 * 
 * 
 */
public abstract class TwixlPublisherReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every broadcast must carry extras with an action string. Page and article default to 0
		// when absent.
		TMLog.i(getClass(), intent.getExtras().toString());

		String action = intent.getExtras().getString("action");
		int page = intent.getExtras().getInt("page");
		int article = intent.getExtras().getInt("article");

		// Toolbar actions carry no article or page, so the callbacks get nulls and false instead
		// of a lookup.
		if(action.startsWith("toolbar")) {
			onMessageReceived(context, action, null, null, null, false);
		}
		else {
			Boolean isPortrait = intent.getExtras().getBoolean("isPortrait");
			// An article index past the end of the list is logged and the broadcast dropped, so no
			// callback runs.
			if (TwixlReaderAndroidActivity.articles.size() <= article) {
				TMLog.e(getClass(), "Size of articles is smaller than " + article);
			}
			else {
				Article currentArticle = TwixlReaderAndroidActivity.articles.get(article);
				Page currentPage;

				// Portrait and landscape keep separate page lists, so the same page index reads
				// from the list for the current orientation.
				if (isPortrait) {
					currentPage = currentArticle.getPortpages().get(page);
				} else {
					currentPage = currentArticle.getLandpages().get(page);
				}

				String assetPath = intent.getExtras().getString("assetPath");

				onMessageReceived(context, action, assetPath, currentArticle, currentPage, isPortrait);
			}

		}


	}

	/**
	 * Dispatches by action name, ignoring case. Only page and article changes return views. Each
	 * returned view is added to the current page, and null means none.
	 */
	private void onMessageReceived(Context context, String action, String assetPath, Article currentArticle, Page currentPage, Boolean isPortrait) {
		
		ArrayList<View> customViews = null;
		if(action.equalsIgnoreCase("go_to_page") || action.equalsIgnoreCase("go_to_article")) {

			if(action.equalsIgnoreCase("go_to_page")) {
				customViews = onPageChange(context, currentArticle, currentPage, isPortrait);
			}
			else {
				customViews = onArticleChange(context, currentArticle, currentPage, isPortrait);
			}	
			if(customViews != null) {
				for (View view : customViews) {
					TwixlPublisherAPI.addCustomView(view);	
				}	
			}			
		}
		// This error is shown as a toast here and is never passed to a subclass callback.
		if (action.equalsIgnoreCase("gotoArticleError")) {
			Toast.makeText(context, "Article you requested doesn't exist.", Toast.LENGTH_SHORT).show();
		}
		if(action.equalsIgnoreCase("assetLoad")) {
			assetDidLoad(context, assetPath, currentArticle, currentPage, isPortrait);
		}
		if(action.equalsIgnoreCase("load_application")) {
			publicationLoaded(context, currentArticle, currentPage, isPortrait);
		}
		if (action.equalsIgnoreCase("toolbarWillAppear")) {
			onToolbarWillAppear();
		}
		if (action.equalsIgnoreCase("toolbarDidAppear")) {
			onToolbarDidAppear();
		}
		if (action.equalsIgnoreCase("toolbarWillDisappear")) {
			onToolbarWillDisappear();
		}
		if (action.equalsIgnoreCase("toolbarDidDisappear")) {
			onToolbarDidDisappear();
		}
	}

	/**
	 * Catches the moment the library has finished loading.
	 * 
	 * @param isPortrait
	 *            Is the current reader in portrait mode?
	 */
	public abstract void publicationLoaded(Context context, Article readerArticle, Page readerPage, Boolean isPortrait);

	/**
	 * Catch the moment the reader goes to a new page
	 * 
	 * @param isPortrait
	 *            Is the current reader in portrait mode?
	 */
	public abstract ArrayList<View> onPageChange(Context context, Article readerArticle, Page readerPage, Boolean isPortrait);

	/**
	 * Catch the moment the reader changes article
	 * 
	 * @param isPortrait
	 *            Is the current reader in portrait mode?
	 */
	public abstract ArrayList<View> onArticleChange(Context context, Article readerArticle, Page readerPage, Boolean isPortrait);

	/**
	 * Catch the moment the twixl toolbar will appear.
	 */
	public abstract void onToolbarWillAppear();

	/**
	 * Catch the moment the twixl toolbar did appear.
	 */
	public abstract void onToolbarDidAppear();

	/**
	 * Catch the moment the twixl toolbar will disappear.
	 */
	public abstract void onToolbarWillDisappear();

	/**
	 * Catch the moment the twixl toolbar did disappear.
	 */
	public abstract void onToolbarDidDisappear();

	/**
	 * Catch the moment an asset has loaded.
	 */
	public abstract void assetDidLoad(Context context, String assetPath, Article readerArticle, Page readerPage, Boolean isPortrait);

}
