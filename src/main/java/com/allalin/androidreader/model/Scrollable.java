/*
 * Model of a scrollable area: a content size and offset, paging and zooming flags, a content file
 * name and an analytics name. superglue cuts a bitmap of the scaled content size into tiles of at
 * most 1000 pixels per side and wraps each tile in an ImageView whose size and margin are
 * multiplied by the caller's scale. isValid combines the inherited frame check with non-negative
 * content sizes and the presence of the content file. setActionsFromButtons rebuilds the inherited
 * action list from a set of buttons.
 */
package com.allalin.androidreader.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMFile;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;

public class Scrollable extends MediaHolder implements Serializable {
	private static final long serialVersionUID = -4695348739570656642L;
	private double contentH;
	private double contentW;
	private double contentX;
	private double contentY;

	private boolean enablePaging;
	private boolean enableZooming;

	private String file;

	private String analyticsName = "";

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	// splits the bitmap into tiles of at most 1000x1000 pixels, each in its own positioned ImageView
	public static ArrayList<View> superglue(TwixlReaderAndroidActivity activity, Bitmap b, Scrollable s, float scale) {
		// Each axis gets ceil(scaled size / 1000) tiles, and the remainder becomes the size of the
		// last row or column. For a scaled width of 2500, deltaW is 500 and there are 3 columns of
		// widths 1000, 1000 and 500. For exactly 2000, deltaW is reset to 1000 and there are 2
		// columns. A scaled size of 0 yields no tiles and an empty list. The bitmap must be at
		// least the scaled content size, or Bitmap.createBitmap throws IllegalArgumentException.
		int deltaW = s.getScaledContentW() % 1000;
		int deltaH = s.getScaledContentH() % 1000;
		int horizontalTimes, verticalTimes;
		if (deltaW == 0) {
			horizontalTimes = s.getScaledContentW() / 1000;
			deltaW = 1000;
		} else {
			horizontalTimes = s.getScaledContentW() / 1000 + 1;
		}
		if (deltaH == 0) {
			verticalTimes = s.getScaledContentH() / 1000;
			deltaH = 1000;
		} else {
			verticalTimes = s.getScaledContentH() / 1000 + 1;
		}

		int[] sizes = { horizontalTimes, verticalTimes };
		// This builds a rectangular two-dimensional array indexed as [column][row].
		Bitmap[][] imgs = (Bitmap[][]) Array.newInstance(Bitmap.class, sizes);

		for (int h = 0; h < horizontalTimes; h++) {
			for (int v = 0; v < verticalTimes; v++) {
				// The last column takes deltaW wide and the last row takes deltaH high, so the
				// bottom-right tile is deltaW by deltaH.
				if (h == horizontalTimes - 1 && v == verticalTimes - 1) {
					imgs[h][v] = Bitmap.createBitmap(b, h * 1000, v * 1000, deltaW, deltaH);
				} else if (h == horizontalTimes - 1) {
					imgs[h][v] = Bitmap.createBitmap(b, h * 1000, v * 1000, deltaW, 1000);
				} else if (v == verticalTimes - 1) {
					imgs[h][v] = Bitmap.createBitmap(b, h * 1000, v * 1000, 1000, deltaH);
				} else {
					imgs[h][v] = Bitmap.createBitmap(b, h * 1000, v * 1000, 1000, 1000);
				}
			}
		}
		ArrayList<View> bigviews = new ArrayList<View>();
		for (int h = 0; h < horizontalTimes; h++) {
			for (int v = 0; v < verticalTimes; v++) {
				Bitmap tmp = imgs[h][v];
				if (tmp != null) {
					ImageView iv = new ImageView(activity);
					iv.setImageBitmap(tmp);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							Math.round(tmp.getWidth() * scale),
							Math.round(tmp.getHeight() * scale)
					);
					// Margins use each tile's nominal origin times scale, so neighbouring tiles
					// abut. With scale 0.5, column 2 starts 1000 pixels from the left.
					params.setMargins(Math.round(h * 1000 * scale), Math.round(v * 1000 * scale), 0, 0);
					iv.setLayoutParams(params);
					bigviews.add(iv);
				}
			}
		}
		return bigviews;
	}

	/**
	 * This returns the absolute value, so -120 and 120 both read as 120 and the sign is lost.
	 */
	public double getContentX() {
		if (contentX < 0)
			return -contentX;
		return contentX;
	}

	public void setContentX(double contentX) {
		this.contentX = contentX;
	}

	public double getContentY() {
		if (contentY < 0)
			return -contentY;
		return contentY;
	}

	public void setContentY(double contentY) {
		this.contentY = contentY;
	}

	public double getContentW() {
		return contentW;
	}

	public void setContentW(double contentW) {
		this.contentW = contentW;
	}

	public double getContentH() {
		return contentH;
	}

	public void setContentH(double contentH) {
		this.contentH = contentH;
	}

	/**
	 * This uses the global ReaderApplication.scale, rounded, not the scale argument of superglue.
	 */
	public int getScaledContentW() {
		return (int) Math.round(ReaderApplication.scale * this.contentW);
	}

	public int getScaledContentH() {
		return (int) Math.round(ReaderApplication.scale * this.contentH);
	}

	public boolean isEnablePaging() {
		return enablePaging;
	}

	public void setEnablePaging(boolean enablePaging) {
		this.enablePaging = enablePaging;
	}

	public boolean isEnableZooming() {
		return enableZooming;
	}

	public void setEnableZooming(boolean enableZooming) {
		this.enableZooming = enableZooming;
	}

	/**
	 * The content file name is checked for existence through TMFile, relative to the given
	 * Context.
	 */
	public boolean isValid(Context c) {
		return isValidWidthHeight() && getScaledContentH() >= 0 && getScaledContentW() >= 0
				&& !(getContentW() < 0) && !(getContentH() < 0)
				&& (TMFile.fileExists(c, this.file));
	}

	/**
	 * When zooming is enabled, the smaller of the frame-to-content ratios is taken and its square
	 * root returned. For a 500x400 frame and 1000x1600 content, the ratios are 0.5 and 0.25, so
	 * the result is 0.5. Otherwise the result is 1.
	 */
	public float getFullVisibleScale() {
		float defaultScale = 1;
		if (isEnableZooming()) {
			float widthFactor = (float) (getW() / getContentW());
			float heightFactor = (float) (getH() / getContentH());
			defaultScale = ((widthFactor < heightFactor) ? (float) Math.sqrt(widthFactor) : (float) Math.sqrt(heightFactor));
		}
		return defaultScale;
	}

	/**
	 * This replaces any earlier actions and appends every action of each button, keeping button
	 * order and then action order.
	 */
	public void setActionsFromButtons(ArrayList<TMButton> buttons) {
		this.actions = new ArrayList<Action>();
		for (TMButton button : buttons) {
			for (Action action : button.getActions()) {
				this.actions.add(action);
			}
		}
	}

	public String getAnalyticsName() {
		return analyticsName;
	}

	public void setAnalyticsName(String analyticsName) {
		this.analyticsName = analyticsName;
	}
}
