package com.allalin.androidreader.model;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.baker.abaker.model.TMBookJson;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The settings of the open publication, from the root of its XML or from an HPub book.json.
 * A new Publication holds the defaults, so it can be read before any parsing.
 */
public class Publication implements Serializable {
	private static final long serialVersionUID = 6064981712624707911L;

	/**
	 * How the reader was started: a single-publication app, an HPub book, from a kiosk, a viewer
	 * app preview, or as a library inside a host app.
	 */
	public enum Type {
		single, hpub, kiosk, preview, library
	}

	public static final String BOTH = "both";
	public static final String PORTRAIT = "portrait";
	public static final String LANDSCAPE = "landscape";

	private String name = "";
	private String version = "";
	private String edition = "";
	private int dataModel;
	private boolean horizontalOnly;
	private String bothOrientations = BOTH;
	private boolean scrollEnabled = true;
	private boolean scrubber = true;
	private boolean showStatusBar;
	private boolean allowSharing;
	private boolean convertedPDFToPublication;
	private String cover = "";

	public Publication() {
	}

	/**
	 * Settings of an HPub book: its title, orientation (both when absent) and the reader flags
	 * of book.json.
	 */
	public Publication(TMBookJson book) {
		if (book.getTitle() != null) {
			this.name = book.getTitle();
		}
		if (book.getOrientation() != null && !book.getOrientation().isEmpty()) {
			setOrientation(book.getOrientation());
		}
		this.allowSharing = book.isAllowSharing();
		this.scrollEnabled = book.isScrollEnabled();
		this.scrubber = book.isTocEnabled();
	}

	/**
	 * The orientation must be both, portrait or landscape, and every article of
	 * TwixlReaderAndroidActivity.articles must have at least one page in each orientation it
	 * names (both needs portrait and landscape pages).
	 */
	public boolean isValidPublication() {
		boolean needsPortrait = bothOrientations.equals(BOTH) || bothOrientations.equals(PORTRAIT);
		boolean needsLandscape = bothOrientations.equals(BOTH) || bothOrientations.equals(LANDSCAPE);
		if (!needsPortrait && !needsLandscape) {
			return false;
		}
		ArrayList<Article> articles = TwixlReaderAndroidActivity.articles;
		if (articles != null) {
			for (Article article : articles) {
				if (needsPortrait && article.getPortpages().isEmpty()) {
					return false;
				}
				if (needsLandscape && article.getLandpages().isEmpty()) {
					return false;
				}
			}
		}
		return true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public int getDataModel() {
		return dataModel;
	}

	public void setDataModel(int dataModel) {
		this.dataModel = dataModel;
	}

	public boolean isHorizontalOnly() {
		return horizontalOnly;
	}

	public void setHorizontalOnly(boolean horizontalOnly) {
		this.horizontalOnly = horizontalOnly;
	}

	/**
	 * "both", "portrait" or "landscape".
	 */
	public String getOrientation() {
		return bothOrientations;
	}

	/**
	 * Stored lower-cased.
	 */
	public void setOrientation(String bothOrientations) {
		this.bothOrientations = bothOrientations.toLowerCase(Locale.ENGLISH);
	}

	public boolean isScrollEnabled() {
		return scrollEnabled;
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	/**
	 * Whether a tap shows the topbar with the table of contents.
	 */
	public boolean isScrubber() {
		return scrubber;
	}

	public void setScrubber(boolean scrubber) {
		this.scrubber = scrubber;
	}

	public boolean isShowStatusBar() {
		return showStatusBar;
	}

	public void setShowStatusBar(boolean showStatusBar) {
		this.showStatusBar = showStatusBar;
	}

	public boolean isAllowSharing() {
		return allowSharing;
	}

	public void setAllowSharing(boolean allowSharing) {
		this.allowSharing = allowSharing;
	}

	public boolean isConvertedPDFToPublication() {
		return convertedPDFToPublication;
	}

	public void setConvertedPDFToPublication(boolean convertedPDFToPublication) {
		this.convertedPDFToPublication = convertedPDFToPublication;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * The cover image in the publication folder, or null when the publication names none.
	 */
	public File getCoverFile() {
		if (cover == null || cover.isEmpty()) {
			return null;
		}
		return FileLocator.getPathForUrl(cover);
	}
}
