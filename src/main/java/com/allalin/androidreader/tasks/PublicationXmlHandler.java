/*
 * Builds the reader's model from a publication XML as a SAX handler: startElement makes a model
 * object for each element from its name, its parent and its attributes, and endElement validates
 * that object and attaches it to the parent. A stack of open objects carries the nesting, and a
 * shared marker stands for skipped elements, so a whole subtree drops out after a single warning.
 * Children are attached while their parent is still open, so a parent that later fails validation
 * takes them with it. Buttons inside a scrollable are gathered in a side list and folded into the
 * scrollable's actions when it closes, after which getArticles and getPublicationSettings hand out
 * the results.
 */
package com.allalin.androidreader.tasks;

import android.content.Context;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Action;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.ImageSequence;
import com.allalin.androidreader.model.MediaHolder;
import com.allalin.androidreader.model.Movie;
import com.allalin.androidreader.model.Multistate;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.model.Pagelink;
import com.allalin.androidreader.model.Publication;
import com.allalin.androidreader.model.Scrollable;
import com.allalin.androidreader.model.Sound;
import com.allalin.androidreader.model.State;
import com.allalin.androidreader.model.TMButton;
import com.allalin.androidreader.model.TwixlElement;
import com.allalin.androidreader.model.Weblink;
import com.allalin.androidreader.model.Weboverlay;
import com.allalin.androidreader.model.Webviewer;
import com.allalin.androidreader.util.PublicationUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a publication XML into Articles and the Publication settings. The root "publication"
 * holds the settings as attributes and "article" elements; an article holds "portrait" and/or
 * "landscape" lists of "page" elements, and a page holds its interactive elements. Frames (x, y,
 * w, h) and other sizes are in publication units and are scaled by the XML's multiplier. Elements
 * that are not valid, or not allowed where they stand, are left out with everything inside them.
 */
public class PublicationXmlHandler extends DefaultHandler {

	/**
	 * Only the file checks in isValid use it; the activity passed to the constructor serves as the
	 * context.
	 */
	private final Context context;

	/**
	 * Articles go here, not into the Publication object, and the list is never cleared, so a
	 * second parse with the same handler appends to it.
	 */
	private final ArrayList<Article> articles = new ArrayList<Article>();
	/**
	 * Created with its defaults and filled in place by readPublication, so the getter returns a
	 * usable object even when the root is missing.
	 */
	private final Publication publication = new Publication();

	/**
	 * The objects of the open elements, innermost first. An element that is skipped is an entry
	 * of SKIPPED, so its children are skipped too.
	 */
	private final Deque<Object> open = new ArrayDeque<Object>();
	/**
	 * A marker compared by identity. ArrayDeque does not accept null, so a skipped element needs a
	 * real object on the stack, and null from peek can then only mean the stack is empty, that is,
	 * the root.
	 */
	private static final Object SKIPPED = new Object();

	/**
	 * The buttons of the open scrollable; their actions become the scrollable's.
	 */
	private ArrayList<TMButton> scrollableButtons = new ArrayList<TMButton>();

	/**
	 * Nothing is parsed here; the parser drives startElement and endElement.
	 */
	public PublicationXmlHandler(TwixlReaderAndroidActivity activity) {
		this.context = activity;
	}

	/**
	 * The articles read so far, in document order; empty when nothing was read.
	 */
	public ArrayList<Article> getArticles() {
		// The handler's own list, not a copy.
		return articles;
	}

	/**
	 * The publication's settings; the defaults when the root was not read.
	 */
	public Publication getPublicationSettings() {
		return publication;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Null for the root element, because nothing is open yet.
		Object parent = open.peek();
		Object element = createElement(qName, parent, attributes);
		if (element == null) {
			// Only the top of a skipped subtree is logged; its descendants see SKIPPED as their
			// parent and stay quiet.
			if (parent != SKIPPED) {
				TMLog.w(getClass(), "Skipping element <" + qName + "> in " + describe(parent));
			}
			element = SKIPPED;
		}
		// Pushed even when skipped, so each endElement pops exactly the entry its startElement
		// pushed.
		open.push(element);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// The element's children have already been attached to it, since each child's endElement
		// ran while this element was still open.
		Object element = open.pop();
		if (element == SKIPPED) {
			return;
		}
		// After the pop, the top of the stack is this element's parent.
		Object parent = open.peek();
		// Runs before validation, so the side list of buttons is cleared even when the scrollable
		// itself is then left out.
		if (element instanceof Scrollable) {
			finishScrollable((Scrollable) element);
		}
		// Dropping the element here also drops every child already attached to it.
		if (!isValid(element, parent)) {
			TMLog.w(getClass(), "Leaving out invalid <" + qName + "> in " + describe(parent));
			return;
		}
		addToParent(element, parent);
	}

	/**
	 * The model object for an element at this place, filled from its attributes, or null when the
	 * element is unknown or not allowed in its parent.
	 */
	private Object createElement(String name, Object parent, Attributes a) {
		// Descendants of a skipped element are skipped without parsing their attributes.
		if (parent == SKIPPED) {
			return null;
		}
		// The only place an empty stack is met, so any other root name skips the whole document.
		if (parent == null) {
			return name.equals("publication") ? readPublication(a) : null;
		}
		if (parent instanceof Publication) {
			return name.equals("article") ? readArticle(a) : null;
		}
		if (parent instanceof Article) {
			// Returns the article's own page list, so pages added to this stack entry land in the
			// article directly; the list then needs no adding when it closes.
			if (name.equals("portrait")) return ((Article) parent).getPortpages();
			if (name.equals("landscape")) return ((Article) parent).getLandpages();
			return null;
		}
		// Only portrait and landscape push lists, so any ArrayList on the stack is a page list.
		if (parent instanceof ArrayList) {
			return name.equals("page") ? readPage(a) : null;
		}
		if (parent instanceof Page) {
			// No default and no return after the switch: a page name that is not listed falls
			// through to the checks below, where a page also takes sounds, movies, links and
			// actions.
			switch (name) {
				case "weboverlay": return readWeboverlay(a);
				case "webviewer": return readWebviewer(a);
				case "scrollable": return readScrollable(a);
				case "imagesequence": return readImageSequence(a);
				case "multistate": return readMultistate(a);
				case "button": return readButton(a);
			}
		}
		if (parent instanceof Multistate) {
			return name.equals("state") ? readState(a) : null;
		}
		// Reached for a page too, which is why the page switch above must not end in a return. For
		// a scrollable, a name not listed here still goes on to the button check.
		if (parent instanceof Page || parent instanceof Scrollable || parent instanceof State) {
			switch (name) {
				case "sound": return readSound(a);
				case "movie": return readMovie(a);
				case "weblink": return readWeblink(a);
				case "pagelink": return readPagelink(a);
				case "action": return readAction(a, null);
			}
		}
		// Scrollables cannot contain scrollables, so one shared button list is enough.
		if (parent instanceof Scrollable && name.equals("button")) {
			return readButton(a);
		}
		// The button is passed so the action can inherit its frame.
		if (parent instanceof TMButton && name.equals("action")) {
			return readAction(a, (TMButton) parent);
		}
		return null;
	}

	/**
	 * The scrollable-button case must come before the general TMButton check, which would also
	 * require the normal image file to exist.
	 */
	private boolean isValid(Object element, Object parent) {
		// A scrollable only tap-tests its buttons' frames; their images are not shown.
		if (element instanceof TMButton && parent instanceof Scrollable) {
			return ((TMButton) element).isValidWidthHeight();
		}
		if (element instanceof Sound) return ((Sound) element).isValid(context);
		if (element instanceof Movie) return ((Movie) element).isValid(context);
		if (element instanceof Weblink) return ((Weblink) element).isValid();
		if (element instanceof Pagelink) return ((Pagelink) element).isValid();
		if (element instanceof Action) return ((Action) element).isValid();
		if (element instanceof Weboverlay) return ((Weboverlay) element).isValid(context);
		if (element instanceof Webviewer) return ((Webviewer) element).isValid(context);
		if (element instanceof Scrollable) return ((Scrollable) element).isValid(context);
		if (element instanceof ImageSequence) return ((ImageSequence) element).isValid(context);
		if (element instanceof Multistate) return ((Multistate) element).isValid();
		if (element instanceof State) return ((State) element).isValid(context);
		if (element instanceof TMButton) return ((TMButton) element).isValid(context);
		// Structural entries (publication, article, page list, page) always pass.
		return true;
	}

	@SuppressWarnings("unchecked")
	private void addToParent(Object element, Object parent) {
		// The article's parent is the publication, but articles are kept in the handler's list.
		if (element instanceof Article) {
			articles.add((Article) element);
		} else if (element instanceof Page) {
			((ArrayList<Page>) parent).add((Page) element);
		} else if (element instanceof State) {
			((Multistate) parent).addState((State) element);
		} else if (element instanceof Action && parent instanceof TMButton) {
			((TMButton) parent).addAction((Action) element);
		} else if (element instanceof TMButton && parent instanceof Scrollable) {
			// Not given to the scrollable now; finishScrollable turns these into its actions when
			// the scrollable closes.
			scrollableButtons.add((TMButton) element);
		} else if (parent instanceof MediaHolder) {
			// Each check below is separate, so an element matching none of them is silently not
			// attached.
			MediaHolder holder = (MediaHolder) parent;
			if (element instanceof Sound) holder.addSound((Sound) element);
			if (element instanceof Movie) holder.addMovie((Movie) element);
			if (element instanceof Weblink) holder.addWeblink((Weblink) element);
			if (element instanceof Pagelink) holder.addPagelink((Pagelink) element);
			if (element instanceof Action) holder.addAction((Action) element);
			// Web views, scrollables, sequences, multistates and buttons are attached only to
			// pages; createElement already allows them only there.
			if (parent instanceof Page) {
				Page page = (Page) parent;
				if (element instanceof Weboverlay) page.addWeboverlay((Weboverlay) element);
				if (element instanceof Webviewer) page.addWebviewer((Webviewer) element);
				if (element instanceof Scrollable) page.addScrollable((Scrollable) element);
				if (element instanceof ImageSequence) page.addImagesequence((ImageSequence) element);
				if (element instanceof Multistate) page.addMultistate((Multistate) element);
				if (element instanceof TMButton) page.addButton((TMButton) element);
			}
		}
	}

	/**
	 * The actions of a scrollable's buttons join its own actions, tapped by the buttons' frames.
	 */
	private void finishScrollable(Scrollable scrollable) {
		if (!scrollableButtons.isEmpty()) {
			// The scrollable's own actions are copied before setActionsFromButtons runs and added
			// back after it, so they are kept whatever that call does to the list.
			ArrayList<Action> ownActions = new ArrayList<Action>(scrollable.getActions());
			scrollable.setActionsFromButtons(scrollableButtons);
			for (Action action : ownActions) {
				scrollable.addAction(action);
			}
		}
		// Cleared on every close, even with no buttons, so buttons never carry over to the next
		// scrollable.
		scrollableButtons = new ArrayList<TMButton>();
	}

	private Publication readPublication(Attributes a) {
		// Each fallback is the current value, so an absent attribute keeps the Publication
		// default.
		publication.setName(string(a, "name", publication.getName()));
		publication.setVersion(string(a, "version", publication.getVersion()));
		publication.setEdition(string(a, "edition", publication.getEdition()));
		publication.setDataModel(integer(a, "dataModel", publication.getDataModel()));
		publication.setHorizontalOnly(bool(a, "horizontalOnly", publication.isHorizontalOnly()));
		publication.setOrientation(string(a, "orientation", publication.getOrientation()));
		publication.setScrollEnabled(bool(a, "scrollEnabled", publication.isScrollEnabled()));
		publication.setScrubber(bool(a, "scrubber", publication.isScrubber()));
		publication.setShowStatusBar(bool(a, "showStatusBar", publication.isShowStatusBar()));
		publication.setAllowSharing(bool(a, "allowSharing", publication.isAllowSharing()));
		publication.setConvertedPDFToPublication(bool(a, "convertedPDFToPublication", publication.isConvertedPDFToPublication()));
		publication.setCover(string(a, "cover", publication.getCover()));
		return publication;
	}

	private Article readArticle(Attributes a) {
		Article article = new Article();
		article.setName(string(a, "name", ""));
		article.setTitle(string(a, "title", ""));
		article.setShowInScrubber(bool(a, "showInScrubber", true));
		article.setBackgroundMusicPlaylist(string(a, "backgroundMusic", ""));
		article.setArticleUrlString(string(a, "url", ""));
		return article;
	}

	private Page readPage(Attributes a) {
		Page page = new Page();
		page.setFull(string(a, "full", ""));
		page.setThumb(string(a, "thumb", ""));
		page.setTitle(string(a, "title", ""));
		page.setType(string(a, "type", "default"));
		// Absent height gives the scaled value of 0.
		page.setHeight(dimension(a, "height"));
		return page;
	}

	private Sound readSound(Attributes a) {
		Sound sound = new Sound();
		readFrame(sound, a);
		sound.setId(integer(a, "id", 0));
		sound.setUrl(string(a, "url", null));
		sound.setAuto(bool(a, "auto", false));
		sound.setLoop(bool(a, "loop", false));
		sound.setAnalyticsName(string(a, "analyticsName", ""));
		return sound;
	}

	private Movie readMovie(Attributes a) {
		Movie movie = new Movie();
		readFrame(movie, a);
		movie.setId(integer(a, "id", Movie.NO_MOVIE_ID));
		movie.setUrl(string(a, "url", null));
		movie.setAutoplay(bool(a, "autoplay", false));
		movie.setLoop(bool(a, "loop", false));
		movie.setPlayFullscreen(bool(a, "playFullscreen", false));
		movie.setShowControls(bool(a, "showControls", false));
		movie.setReturnToPosterFrame(bool(a, "returnToPosterFrame", false));
		movie.setAnalyticsName(string(a, "analyticsName", ""));
		return movie;
	}

	private Weblink readWeblink(Attributes a) {
		Weblink weblink = new Weblink();
		readFrame(weblink, a);
		weblink.setUrl(string(a, "url", null));
		return weblink;
	}

	private Pagelink readPagelink(Attributes a) {
		// With no attributes this links to article "" and page 1.
		Pagelink pagelink = new Pagelink(string(a, "article", ""), integer(a, "page", 1));
		readFrame(pagelink, a);
		return pagelink;
	}

	private Weboverlay readWeboverlay(Attributes a) {
		Weboverlay overlay = new Weboverlay();
		readFrame(overlay, a);
		overlay.setUrl(string(a, "url", null));
		overlay.setBackgroundColor(string(a, "backgroundColor", ""));
		overlay.setBackgroundOpacity(number(a, "backgroundOpacity", 0));
		overlay.setPopupX(dimension(a, "popupX"));
		overlay.setPopupY(dimension(a, "popupY"));
		overlay.setPopupW(dimension(a, "popupW"));
		overlay.setPopupH(dimension(a, "popupH"));
		overlay.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
		overlay.setScaleToFit(bool(a, "scaleToFit", false));
		overlay.setShowScrollbars(bool(a, "showScrollbars", false));
		overlay.setShowLoadingIndicator(bool(a, "showLoadingIndicator", false));
		overlay.setAnalyticsName(string(a, "analyticsName", ""));
		return overlay;
	}

	private Webviewer readWebviewer(Attributes a) {
		Webviewer viewer = new Webviewer();
		readFrame(viewer, a);
		viewer.setUrl(string(a, "url", null));
		viewer.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
		viewer.setTransparent(bool(a, "transparent", false));
		viewer.setScaleToFit(bool(a, "scaleToFit", false));
		viewer.setShowScrollbars(bool(a, "showScrollbars", false));
		viewer.setOpenLinksInline(bool(a, "openLinksInline", false));
		viewer.setShowLoadingIndicator(bool(a, "showLoadingIndicator", false));
		return viewer;
	}

	private Scrollable readScrollable(Attributes a) {
		Scrollable scrollable = new Scrollable();
		readFrame(scrollable, a);
		scrollable.setFile(string(a, "file", null));
		scrollable.setContentX(dimension(a, "contentX"));
		scrollable.setContentY(dimension(a, "contentY"));
		scrollable.setContentW(dimension(a, "contentW"));
		scrollable.setContentH(dimension(a, "contentH"));
		scrollable.setEnablePaging(bool(a, "enablePaging", false));
		scrollable.setEnableZooming(bool(a, "enableZooming", false));
		scrollable.setAnalyticsName(string(a, "analyticsName", ""));
		// Starts an empty button list for this scrollable in case one was left from earlier.
		scrollableButtons = new ArrayList<TMButton>();
		return scrollable;
	}

	private ImageSequence readImageSequence(Attributes a) {
		ImageSequence sequence = new ImageSequence();
		readFrame(sequence, a);
		sequence.setBasepath(string(a, "basepath", null));
		sequence.setFormat(string(a, "format", null));
		sequence.setCount(integer(a, "count", 0));
		sequence.setReverse(bool(a, "reverse", false));
		sequence.setAnalyticsName(string(a, "analyticsName", ""));
		return sequence;
	}

	private Multistate readMultistate(Attributes a) {
		Multistate ms = new Multistate();
		readFrame(ms, a);
		// Fallbacks read from the new object keep its own defaults for absent attributes.
		ms.setId(integer(a, "id", ms.getId()));
		ms.setInitialSlide(string(a, "initialSlide", ms.getInitialSlide()));
		ms.setUserInteractionAllowed(bool(a, "userInteractionAllowed", true));
		ms.setAutoPlay(bool(a, "autoPlay", false));
		ms.setDelay(integer(a, "delay", ms.getDelay()));
		ms.setInterval(integer(a, "interval", ms.getInterval()));
		ms.setTransitionDuration(number(a, "transitionDuration", ms.getTransitionDuration()));
		ms.setTransitionStyle(string(a, "transitionStyle", ms.getTransitionStyle()));
		ms.setLoop(bool(a, "loop", false));
		ms.setShowFullscreen(bool(a, "showFullscreen", false));
		ms.setTapPlayPause(bool(a, "tapPlayPause", false));
		ms.setShowScrollViewIndicator(bool(a, "showScrollViewIndicator", false));
		ms.setScrollViewIndicatorOpacity(number(a, "scrollViewIndicatorOpacity", ms.getScrollViewIndicatorOpacity()));
		ms.setScrollViewIndicatorActiveColor(string(a, "scrollViewIndicatorActiveColor", ms.getScrollViewIndicatorActiveColor()));
		ms.setScrollViewIndicatorInactiveColor(string(a, "scrollViewIndicatorInactiveColor", ms.getScrollViewIndicatorInactiveColor()));
		ms.setScrollViewIndicatorBackgroundColor(string(a, "scrollViewIndicatorBackgroundColor", ms.getScrollViewIndicatorBackgroundColor()));
		ms.setAnalyticsName(string(a, "analyticsName", ""));
		return ms;
	}

	private State readState(Attributes a) {
		State state = new State();
		state.setName(string(a, "name", ""));
		state.setFile(string(a, "file", ""));
		state.setFull(string(a, "full", ""));
		return state;
	}

	private TMButton readButton(Attributes a) {
		TMButton button = new TMButton();
		readFrame(button, a);
		button.setNormal(string(a, "normal", null));
		button.setClick(string(a, "click", ""));
		return button;
	}

	/**
	 * An action inside a button takes the button's frame unless it gives its own.
	 */
	private Action readAction(Attributes a, TMButton button) {
		Action action = new Action();
		// The button's frame is already scaled, so copying it does not scale it twice.
		if (button != null) {
			action.setX(button.getX());
			action.setY(button.getY());
			action.setW(button.getW());
			action.setH(button.getH());
		}
		// Overwrites only the frame attributes present; for a button at (10, 20, 100, 50) and an
		// action with w="40" only, the action ends up at (10, 20, 40 scaled, 50).
		readFrame(action, a);
		action.setActionWidget(string(a, "widget", ""));
		action.setOption(string(a, "option", ""));
		action.setUrl(string(a, "url", null));
		action.setMovie(integer(a, "movie", Movie.NO_MOVIE_ID));
		action.setSound(integer(a, "sound", -1));
		action.setSlideshow(string(a, "slideshow", null));
		action.setSlide(string(a, "slide", null));
		action.setArticle(string(a, "article", ""));
		action.setPage(integer(a, "page", 1));
		action.setLoop(bool(a, "loop", false));
		return action;
	}

	/**
	 * Sets the frame attributes that are present, scaled to the XML's multiplier.
	 */
	private void readFrame(TwixlElement element, Attributes a) {
		// Absent attributes leave the element's current frame, which may be the one copied from a
		// button.
		if (a.getValue("x") != null) element.setX(dimension(a, "x"));
		if (a.getValue("y") != null) element.setY(dimension(a, "y"));
		if (a.getValue("w") != null) element.setW(dimension(a, "w"));
		if (a.getValue("h") != null) element.setH(dimension(a, "h"));
	}

	private static String string(Attributes a, String name, String fallback) {
		String value = a.getValue(name);
		// A present but empty attribute returns "" rather than the fallback.
		return value != null ? value : fallback;
	}

	/**
	 * A malformed number ends the parse with an error.
	 */
	private static int integer(Attributes a, String name, int fallback) {
		String value = a.getValue(name);
		// Surrounding spaces are trimmed first, so " 12 " reads as 12.
		return value != null ? Integer.parseInt(value.trim()) : fallback;
	}

	private static double number(Attributes a, String name, double fallback) {
		String value = a.getValue(name);
		// Same trimming as integer; a malformed value throws NumberFormatException.
		return value != null ? Double.parseDouble(value.trim()) : fallback;
	}

	/**
	 * A size or position in publication units, scaled by the XML's multiplier; 0 when absent.
	 */
	private static double dimension(Attributes a, String name) {
		// Absent values are scaled from 0 like any other.
		return PublicationUtil.getEffectiveDimension(number(a, name, 0));
	}

	/**
	 * "true" or "1" (any case) is true, any other value false.
	 */
	private static boolean bool(Attributes a, String name, boolean fallback) {
		String value = a.getValue(name);
		if (value == null) {
			return fallback;
		}
		// A present but empty value gives false, not the fallback; " TRUE " gives true and "yes"
		// gives false.
		value = value.trim();
		return value.equalsIgnoreCase("true") || value.equals("1");
	}

	private static String describe(Object element) {
		// Null means the root, which has no parent.
		if (element == null) return "the document";
		if (element instanceof ArrayList) return "a page list";
		return element.getClass().getSimpleName();
	}
}
