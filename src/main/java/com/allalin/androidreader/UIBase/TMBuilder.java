/*
 * Scales and positions layouts authored for a fixed page size onto the device screen, and creates
 * or tears down the interactive page elements. `setDimensions` stores the authored size, and
 * `calcuteScaleAndOffset` turns it and the screen size into the shared `ReaderApplication.scale`,
 * `offsetX` and `offsetY`. `getRelativeParam` then reads these values to place each element,
 * stacking pages vertically by the current page position. The create methods hand each model
 * object to its UI class, and `stopTimer` resets the shared static media and webview state in
 * those classes.
 */
package com.allalin.androidreader.UIBase;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.webview.TMWebview;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.lang.reflect.Method;

public class TMBuilder {

	// global movie var
	public UIMovie mUIMovie;
	
	/**
	 * Authored page size, shared by every scaling method; it must be set through `setDimensions`
	 * before scaling. A zero value gives an infinite scale, not an exception, because every
	 * division is done in double.
	 */
	public static int xmlHeight;
	public static int xmlWidth;
	
	private static int DEFAULT_SYSTEMBAR_HEIGHT = 48;
	private static int IPAD_STATUSBAR_HEIGHT = 20;
	
	public static void setDimensions(int width, int height) {
		TMBuilder.xmlWidth = width;
		TMBuilder.xmlHeight = height;
	}
	
	/**
	 * The scale must be computed first, because both offset methods read
	 * `ReaderApplication.scale`.
	 */
	public static void calcuteScaleAndOffset() {
		calculateScale();
		if(TwixlReaderAndroidActivity.isPortrait) calculateOffSetPortrait();
		else calculateOffSetLandscape();
	}
	
	private static void calculateScale() {
		boolean showStatusBar = TwixlReaderAndroidActivity.publicationsettings.isShowStatusBar();

		// In portrait the authored width and height swap roles: screen width is compared with the
		// authored height, and screen height with the authored width minus the system-bar
		// correction. The local `xmlHeight` shadows the static field from here on.
		if (TwixlReaderAndroidActivity.isPortrait) {
			double scale_x, scale_y, scale = 0;
			scale_x = ReaderApplication.width/(double)xmlHeight;
			int xmlHeight = TMBuilder.xmlWidth - TMBuilder.getXmlCorrection(TMBuilder.xmlWidth, TMBuilder.xmlHeight);
			scale_y = ReaderApplication.height/(double)xmlHeight;
			scale = Math.min(scale_y, scale_x);
			
			ReaderApplication.scale = scale;
			
		} else {
			double scale;
			// hardcoded for ipad 1 & 2
			if (isiPadXml(xmlWidth, TMBuilder.xmlHeight)) {
				int xmlHeight = (showStatusBar == true) ? TMBuilder.xmlHeight-IPAD_STATUSBAR_HEIGHT : TMBuilder.xmlHeight;
				scale = ReaderApplication.height/(double)xmlHeight;
			} else {
				
				// Other layouts lose the measured system-bar height. The smaller axis ratio is
				// taken, so the page fits both ways.
				int xmlHeight = TMBuilder.xmlHeight-getSystemBarHeight();
				double scale_y = ReaderApplication.height/(double)xmlHeight;
				double scale_x = ReaderApplication.width/(double)xmlWidth;
				scale = Math.min(scale_y, scale_x);
			}
			ReaderApplication.scale = scale;
			
		}
	}

	/**
	 * Returns 0 for hpub apps, phone layouts and iPad-sized layouts, and 48 otherwise. If the
	 * publication type is null, the iPad check is skipped and 48 is returned.
	 */
	public static int getXmlCorrection(int width, int height) {
		int systembarheight = 0;
		if (ReaderApplication.appType == Publication.Type.hpub) {
			systembarheight = 0;
		} else {
			PublicationUtil.XmlTypes type = PublicationUtil.getPublicationXmlType();
			boolean isPhone = false;
			boolean xmlForipad = false;
			if (type != null) {
				isPhone = PublicationUtil.getPublicationXmlType().isPhone();
				xmlForipad = isiPadXml(width, height);
			}
			if (isPhone || xmlForipad) {
				systembarheight = 0;
			} else {
				systembarheight = DEFAULT_SYSTEMBAR_HEIGHT;
			}
		}
		
		return systembarheight;
	}
	
	private static boolean isiPadXml(int width, int height) {
		if (width==1024 && (height == 768 || height == 748))
			return true;
		return false;
	}
	
	/**
	 * With the iPad example (scale about 1.337 on 2000x1000), width_delta = 2000 - 1369 = 631, so
	 * offsetX is about 315.5. The height term is 768 times 1.337, about 1027, which exceeds 1000,
	 * so offsetY is clamped to 0. Negative deltas are clamped so that a page wider or taller than
	 * the screen is never shifted off to the left or top.
	 */
	private static void calculateOffSetLandscape() {
		double width_delta = ReaderApplication.width - (xmlWidth*ReaderApplication.scale);
		double height_delta;
		
		if(ReaderApplication.height != TMBuilder.xmlHeight-getXmlCorrection(TMBuilder.xmlWidth, TMBuilder.xmlHeight)) {
			height_delta = ReaderApplication.height - (TMBuilder.xmlHeight-getXmlCorrection(TMBuilder.xmlWidth, TMBuilder.xmlHeight)) * ReaderApplication.scale;
			if(height_delta < 0) {
				height_delta = 0;
			}
			ReaderApplication.offsetY = height_delta / 2;
		} else {
			ReaderApplication.offsetY = 0;
		}
		if(width_delta < 0) width_delta = 0;
		ReaderApplication.offsetX = width_delta / 2;
	}
	
	private static void calculateOffSetPortrait() {
		boolean showStatusBar = TwixlReaderAndroidActivity.publicationsettings.isShowStatusBar();
		
		double width_delta = 0;
		double height_delta = 0;

		int newHeight = 0;
		
		// The authored width acts as the portrait height here. An iPad layout subtracts the status
		// bar, while other layouts subtract `getXmlCorrection`.
		if (isiPadXml(xmlWidth, TMBuilder.xmlHeight)) {
			newHeight = (showStatusBar == true) ? xmlWidth-IPAD_STATUSBAR_HEIGHT : xmlWidth;
		} else {
			newHeight = xmlWidth-getXmlCorrection(TMBuilder.xmlWidth, TMBuilder.xmlHeight);
		}
		
		if (ReaderApplication.height != newHeight) {
			height_delta = ReaderApplication.height - (newHeight)*ReaderApplication.scale;
		} else if (ReaderApplication.height == TMBuilder.xmlHeight) {
			if (ReaderApplication.scale == 1) {
				height_delta = 0;
			} else {
				height_delta = ReaderApplication.height - (newHeight)*ReaderApplication.scale;
			}
		}
		
		// The authored height serves as the portrait width.
		width_delta = ReaderApplication.width - (TMBuilder.xmlHeight*ReaderApplication.scale);
		
		if(width_delta < 0) width_delta = 0;
		ReaderApplication.offsetX = width_delta / 2;
		
		if(height_delta < 0) height_delta = 0;
		ReaderApplication.offsetY = height_delta / 2;
	}

	@SuppressWarnings("deprecation")
	private static Display getDisplay() {
		WindowManager wm = (WindowManager) ReaderApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay();
	}
	
	/**
	 * Returns the display height without system decorations. It is 0 if the lookup throws.
	 */
	public static int getContentHeight() {
		int contentheight = 0;
		
		try     {
			Display display = getDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			contentheight = metrics.heightPixels;	
		} catch (Exception e)  {
			TMLog.e(TMBuilder.class, "Failed to get content height", e);
		}

		return contentheight;
	}

	/**
	 * Returns the full physical height. API 17 and later use real metrics, older versions call the
	 * hidden getRawHeight method by reflection, and if that fails the result falls back to
	 * `getSize`, which excludes decorations.
	 */
	public static int getScreenHeight() {
		int height = 0;
		Display display = getDisplay();
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 4.2 (jelly bean) and up
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			height = realMetrics.heightPixels;
		} else {
			try {
				Method mRawH = Display.class.getMethod("getRawHeight");
				height = (Integer) mRawH.invoke(display);
			} catch (Exception e) {
				Point size = new Point();
				getDisplay().getSize(size);
				TMLog.e(TMBuilder.class, "Failed to get display height, try with backup value " + size.y, e);
				height = size.y;
			}
		}
		return height;
	}
	
	public static int getScreenWidth() {
		int width = 0;
		Display display = getDisplay();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // 4.2 (jelly bean) and up
			DisplayMetrics realMetrics = new DisplayMetrics();
			display.getRealMetrics(realMetrics);
			width = realMetrics.widthPixels;
		} else {
			try {
				Method mRawW = Display.class.getMethod("getRawWidth");
				width = (Integer) mRawW.invoke(display);
			} catch (Exception e) {
				Point size = new Point();
				getDisplay().getSize(size);
				TMLog.e(TMBuilder.class, "Failed to get display width, try with backup value " + size.x, e);
				width = size.x;
			}
		}
		return width;
	}

	/**
	 * The difference between the physical height and the usable height. If `getContentHeight`
	 * fails and returns 0, the whole screen height is returned.
	 */
	public static int getSystemBarHeight() {
		int contentHeight = getContentHeight();
		int screenHeight = getScreenHeight();
		
		int delta = screenHeight - contentHeight;
		TMLog.d(TMBuilder.class, "Systembar height : " + screenHeight + " - " + contentHeight + " = "+ delta);
		return screenHeight - contentHeight;
	}
	
	public void createLongPage(TwixlReaderAndroidActivity activity, Page p, int articlenumber) {		
		UILongPage.createLongPage(activity, p, articlenumber);
	}
	
	/**
	 * Expects the article's scroll view to hold a `RelativeLayout` as its first child. It passes
	 * the current scroll offset so the overlay can be placed relative to it, and adds the overlay
	 * only if one was built.
	 */
	public static void createWebOverlay(TwixlReaderAndroidActivity activity, Weboverlay w, boolean isLongpage) {
		ScrollView scrollview = getScrollView(ReaderApplication.currentArticle);
		RelativeLayout rl = (RelativeLayout) scrollview.getChildAt(0);
		
		RelativeLayout webOverlay = UIWeboverlay.createWebOverlay(activity, w, isLongpage, scrollview.getScrollY());
		if(webOverlay != null)
			rl.addView(webOverlay);
	}
	
	public void createMovie(TwixlReaderAndroidActivity activity, Movie m) {
		RelativeLayout interactiveContainter = TMBaseUI.getInteractiveContainter();
		
		mUIMovie = new UIMovie();
		RelativeLayout newMovie = mUIMovie.createMovie(activity, m, UIMovie.MovieLayoutType.VANILLA, -1, -1);
		if(newMovie != null)
			interactiveContainter.addView(newMovie);
	}
	
	public void createWebviewer(TwixlReaderAndroidActivity activity, Webviewer w) {
		UIWebviewer uiwebviewer = new UIWebviewer();
		uiwebviewer.createUIWebviewer(activity, w);
	}
	
	public void createScrollable(TwixlReaderAndroidActivity activity, Scrollable s) {
		UINestedScrollable.createDynamicScrollable(activity, s);
	}
	
	public static void createAudio(TwixlReaderAndroidActivity activity, Sound s) {
		UISound.createAudio(activity, s);
	}
	
	public void createImageSequence(TwixlReaderAndroidActivity activity, ImageSequence is) {
		UIImageSequence.createImageSequence(activity, is);
	}
	
	public void createMultiState(TwixlReaderAndroidActivity activity, Multistate ms){
		UIMultistate.createMultiState(activity, ms);
	}
	
	public static void doAction(TwixlReaderAndroidActivity activity, Action a, Page p) {
		UIAction.doAction(activity, a, p);
	}
	
	public void createButton(TwixlReaderAndroidActivity activity, TMButton b) {
		UIButton.createButton(activity, b);
	}
	
	/**
	 * Stops all playing media before the page changes. The audio player is released and replaced
	 * with a fresh `MediaPlayer`, so later calls on `UISound.audiostream` still find a non-null
	 * object. The nested movie is reset only when its player exists. Fullscreen web video is
	 * exited before all webviews are unloaded.
	 */
	public static void stopTimer() {
		if(UIMovie.timer != null)
			UIMovie.timer.cancel();
		
		UIMovie.pauseMovie(false);
		UIMovie.currentMovie = new com.allalin.androidreader.model.Movie();
		UIMovie.ctlr = null;
		UIMovie.movieCleanup();

		if (UISound.audiostream != null) {
			UISound.audiostream.release();
			UISound.audiostream = new MediaPlayer();
		}
		
		if (UINestedMovie.mMediaPlayer != null) {
			if (UINestedMovie.timer != null) {
				UINestedMovie.timer.cancel();
			}
			UINestedMovie.currentMovie = new com.allalin.androidreader.model.Movie();
			UINestedMovie.mMediaPlayer.reset();
		}
		
		if(TMWebview.isPlayingFullscreen) {
			TMWebview.exitFullscreen();
		}
		TMWebview.unloadAllWebviews();
		
	}
	
	// return correct scrollview
	public static ScrollView getScrollView(int iarticle) {
		return TwixlReaderAndroidActivity.views.get(iarticle);
	}
	
	/**
	 * For default pages both offsets are applied, and the page index times the screen height
	 * stacks pages vertically. Example: offsetX 315.5, x 10, y 20, page 2, height 1000 gives
	 * margins of 326 (rounded) and 2020. For other pages portrait applies no offset, landscape
	 * applies only offsetX, and y is truncated, not rounded.
	 */
	public static RelativeLayout.LayoutParams getRelativeParam(int x, int y, int w, int h, boolean defaultPage) {
		RelativeLayout.LayoutParams lpvf = new RelativeLayout.LayoutParams(w, h);
		
		if(defaultPage) {
			int xpos = (int) Math.round(ReaderApplication.offsetX + x);
			int ypos = (int) Math.round(ReaderApplication.offsetY + y + (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height));
			lpvf.setMargins(xpos, ypos, 0, 0);
		} else {
			if(TwixlReaderAndroidActivity.isPortrait) {
				int ypos = (int) (y + (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height));
				lpvf.setMargins(x, ypos, 0, 0);
			} else {
				int xpos = (int) Math.round(ReaderApplication.offsetX + x);
				lpvf.setMargins(xpos, (int) (y + (ReaderApplication.getCurrentPagePosition() * ReaderApplication.height)), 0, 0);
			}
		}
		
		return lpvf;
	}
	
}
