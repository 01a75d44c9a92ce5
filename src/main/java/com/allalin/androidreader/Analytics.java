/*
 * Keeps all analytics reporting for the reader in static state shared by every caller.
 * initAnalytics stores the activity and, when an analytics key is configured and the type is
 * Google, creates the Google instance and tracker and tags them with the app version and name.
 * trackPageView turns the current publication, article, orientation, page and optional assets into
 * a slash path sent as a Google screen view, and sends the same data as a local tm-analytics
 * broadcast. onStart and onStop broadcast session start or end and report activity start or stop
 * to Google. Broadcasts are skipped until initAnalytics has supplied an activity.
 */
package com.allalin.androidreader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.allalin.androidreader.extra.Resource;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Properties;
import com.allalin.androidreader.model.Publication;

public class Analytics {

	public static String TAG = "com.allalin.androidreader.Analytics";

	//analytics providers
	public static final String GOOGLE_ANALYTICS = "Google";

	//tracking type
	public static final String TRACKING_TYPE = "tracking_type";
	/**
	 * Values of the TRACKING_TYPE extra, telling receivers whether a tm-analytics broadcast is a
	 * view or a session event.
	 */
	public static final String TRACKING_TRACK_VIEW = "track_view";
	public static final String TRACKING_TRACK_SESSION = "track_session";

	//tracking view
	public static final String VIEW_TYPE = "view_type";
	/**
	 * Extra keys filled by trackPageView for a view broadcast.
	 */
	public static final String PUBLICATION_NAME = "publication_name";
	public static final String ARTICLE_NAME = "article_name";
	public static final String PAGE_NUMBER = "page_number";
	public static final String ORIENTATION = "orientation";
	public static final String ASSET = "asset";

	//tracking session
	public static final String SESSION_STATUS = "session_status";
	/**
	 * Sent in both view and session broadcasts; session broadcasts carry SESSION_START or
	 * SESSION_END under SESSION_STATUS.
	 */
	public static final String ISSUE_IDENTIFIER = "issue_identifier";
	public static final String SESSION_START = "session_start";
	public static final String SESSION_END = "session_end";

	// Broadcast Global variable naming constants
	public static final String TM_ANALYTICS_SCHEME = "tm-analytics";

	//google analytics
	private static final Properties properties = new Properties();
	/**
	 * Both Google objects are created lazily and once, and the tracker is then reused for every
	 * hit.
	 */
	private static GoogleAnalytics googleAnalytics;
	private static Tracker googleTracker;

	/**
	 * Set by initAnalytics and used as the Context for package info, resources, Google reporting
	 * and local broadcasts.
	 */
	private static Activity mActivity;

	public static void initAnalytics(Activity activity){
		mActivity = activity;

		//only when an analytics key is configured
		if(properties.getAnalyticsKey() != null && !properties.getAnalyticsKey().isEmpty()){
			if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
				//init instances
				initGoogleAnalyticsInstance();
				initGoogleTracker();

				// Set application version
				PackageInfo pInfo = null;
				try {
					pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				// Falls back to version 1 when the package lookup failed, so the tracker still
				// gets a value such as "v 1".
				int versionCode = pInfo == null ? 1 : pInfo.versionCode;
				googleTracker.set("Application Version", "v " + String.valueOf(versionCode));

				// Set application name
				int appNameResId = Resource.getStringInt(mActivity, "app_name");
				// A resource id of 0 is never valid on Android, so the name is only set when the
				// lookup found one.
				if (appNameResId != 0) {
					String appName = mActivity.getResources().getString(appNameResId);
					googleTracker.set("Application Name", appName);
				}
			}
		}
	}

	/**
	 * Does nothing unless an analytics key is set. Any asset argument makes the view ASSET;
	 * otherwise hasArticle true gives PAGE and false gives ARTICLE.
	 */
	public static void trackPageView(boolean hasArticle, String... asset){
		if(properties.getAnalyticsKey() != null && !properties.getAnalyticsKey().isEmpty()) {
			String orientation;
			String artName;
			int pageNumber;
			String publicationName;

			if(TwixlReaderAndroidActivity.isPortrait){
				orientation = "portrait";
			}else{
				orientation = "landscape";
			}

			ViewType type;

			if(asset.length>0){
				type =ViewType.ASSET;
			} else {
				type = hasArticle ? ViewType.PAGE : ViewType.ARTICLE;
			}

			artName = TwixlReaderAndroidActivity.articles.get(ReaderApplication.currentArticle).getName();

			pageNumber = ReaderApplication.getCurrentPagePosition();
			publicationName = TwixlReaderAndroidActivity.publicationsettings.getName();

			// For publication "Mag", article "Cover", portrait, page 3 and assets "a","b" this
			// gives "/Mag/Cover/portrait/3/a/b"; with no assets it ends at "/3".
			String logString = "/"+publicationName+"/"+artName+"/"+orientation+"/"+pageNumber+getAssetLogString(asset,true);

			logEventToThirdPartyAnalytics(logString,properties.getAnalyticsType());

			//broadcast
			Intent i = new Intent(TM_ANALYTICS_SCHEME);
			i.putExtra(TRACKING_TYPE, TRACKING_TRACK_VIEW);
			i.putExtra(VIEW_TYPE,type.get());
			i.putExtra(PUBLICATION_NAME,publicationName);
			i.putExtra(ARTICLE_NAME,artName);
			i.putExtra(ORIENTATION,orientation);
			i.putExtra(PAGE_NUMBER,pageNumber);
			// The broadcast gets assets joined by dots with no leading separator, e.g. "a.b", or
			// "" when none are given.
			i.putExtra(ASSET,getAssetLogString(asset,false));

			// Strips the "/publication/" prefix from the sub path, so "/publication/issue1"
			// becomes "issue1".
			String issueIdentifier = ReaderApplication.subPath.replace("/publication/","");
			i.putExtra(ISSUE_IDENTIFIER,issueIdentifier);

			if(mActivity!=null){
				LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
			}

		}
	}

	private static String getAssetLogString(String[] asset , boolean getForThirdParty){
		// Third-party form: "" for no assets, otherwise a leading "/" and "/" between items;
		// broadcast form: no prefix and "." between items.
		return getForThirdParty ? asset.length==0 ? "" : assembleAssetLogstring(asset,"/", "/") : assembleAssetLogstring(asset,"",".");
	}

	/**
	 * Appends the separator after every element but the last, so the result never ends with a
	 * separator; an empty array yields just beginString.
	 */
	private static String assembleAssetLogstring(String[] asset,String beginString,String separatorString){
		String logString = beginString;

		for(int index = 0; index < asset.length; index++) {
			String s = asset[index];
			logString += s;
			logString += index==asset.length-1 ? "" : separatorString;
		}

		return logString;
	}

	/**
	 * Skipped for the library app type and for non-Google types; the screen name must be set
	 * before the view hit is sent.
	 */
	private static void logEventToThirdPartyAnalytics(String logString, String analyticsType) {
		//run if its not the library app
		if(ReaderApplication.appType != Publication.Type.library){
			if(analyticsType.equals(GOOGLE_ANALYTICS)) {
				//for screendisplays use .setScreenName(logString)
				TMLog.d(Analytics.class, "Google logstring " +  logString);
				initGoogleTracker();
				googleTracker.setScreenName(logString);
				googleTracker.send(new HitBuilders.AppViewBuilder().build());
			}
		}
	}

	/**
	 * Creates the tracker from the configured key on first use and relies on googleAnalytics
	 * having been set by initGoogleAnalyticsInstance.
	 */
	private static void initGoogleTracker(){
		if(googleTracker==null){
			googleTracker = googleAnalytics.newTracker(properties.getAnalyticsKey());
		}
	}

	/**
	 * Lifecycle hooks kept with no work to do.
	 */
	public static void onResume(){
	}
	public static void onPause(){
	}

	/*
	 utility and listener functions
	 */

	private static void sendPlatformSessionBroadcast(boolean isStart) {
		// No session broadcast is possible before initAnalytics has stored an activity.
		if(mActivity!=null){
			Intent i = new Intent(TM_ANALYTICS_SCHEME);
			i.putExtra(TRACKING_TYPE,TRACKING_TRACK_SESSION);
			String sessionStatus = isStart ? SESSION_START : SESSION_END;
			i.putExtra(SESSION_STATUS,sessionStatus);

			String issueIdentifier = ReaderApplication.subPath.replace("/publication/","");
			i.putExtra(ISSUE_IDENTIFIER,issueIdentifier);

			LocalBroadcastManager.getInstance(mActivity).sendBroadcast(i);
		}
	}

	/**
	 * The session-end broadcast is attempted for every app type; the Google stop report only runs
	 * when the instance was already created.
	 */
	public static void onStop(){
		sendPlatformSessionBroadcast(false);
		//run if not the library app
		if(ReaderApplication.appType != Publication.Type.library){
			if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS) && googleAnalytics!=null) {
				googleAnalytics.reportActivityStop(mActivity);
			}
		}
	}

	/**
	 * Creates the Google instance first if needed, so the start report can run even before
	 * initAnalytics created it.
	 */
	public static void onStart(){
		sendPlatformSessionBroadcast(true);
			//run if not the library app
			if(ReaderApplication.appType != Publication.Type.library){
				if(properties.getAnalyticsType().equals(GOOGLE_ANALYTICS)) {
					initGoogleAnalyticsInstance();
					googleAnalytics.reportActivityStart(mActivity);
				}
			}
	}

	//init remaining instances

	private static void initGoogleAnalyticsInstance(){
		if(googleAnalytics==null) googleAnalytics = GoogleAnalytics.getInstance(mActivity);
	}

	/**
	 * The string each value carries is what trackPageView puts in the VIEW_TYPE extra.
	 */
	public enum ViewType{
		ARTICLE("article"),
		PAGE("page"),
		ASSET("asset");


		String type;
		ViewType(String type){
			this.type = type;
		}

		public String get(){
			return type;
		}
	}
}
