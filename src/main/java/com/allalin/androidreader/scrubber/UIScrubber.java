/*
 * Shows a horizontal strip of article thumbnails that follows the reader's current article, lets a
 * tap jump to another article, and slides in and out of view. Call setScrubberItems first. It
 * keeps the full article list and the subset flagged for the strip, and builds the adapter over
 * that subset. Until then pageChanged does nothing. Page numbers index the full list while strip
 * positions index the subset, so visibleIndexForPage and articleSelected translate between them by
 * looking up the same Article. showScrubber and hideScrubber slide the view by the scrubber height
 * and share a Handler timer that hides the strip after scrubberTimout milliseconds; each touch
 * restarts it.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Pagelink;

import java.util.ArrayList;

public class UIScrubber extends RecyclerView implements UIScrubberAdapter.ScrubberClickListener {


  /**
   * What visibleIndexForPage returns when no shown article exists at or before the page;
   * pageChanged then leaves the strip where it is.
   */
  private static final int NO_VISIBLE_INDEX = -1;

  /**
   * Passed to Pagelink when an article is tapped; set by setScrubberItems.
   */
  private TwixlReaderAndroidActivity activity;
  private UIScrubberAdapter adapter;
  private LinearLayoutManager layoutManager;
  /**
   * Every article in reading order; pageChanged receives indexes into this list.
   */
  private ArrayList<Article> allArticles = new ArrayList<>();
  /**
   * The articles flagged for the strip, in the same order; positions here are adapter positions.
   */
  private ArrayList<Article> visibleArticles = new ArrayList<>();
  private int scrubberHeight;
  /**
   * Set by showScrubber and hideScrubber rather than read from the view; it starts false, so the
   * first toggle shows the strip.
   */
  private boolean isVisible;
  /**
   * Auto-hide delay in milliseconds, used by resetAutoHideHandler.
   */
  private int scrubberTimout = 3500;

  /**
   * A Handler created this way posts to the looper of the thread that constructs the view.
   */
  private Handler autoHideHandler = new Handler();
  private Runnable autoHideRunnable = new Runnable() {
    @Override
    public void run() {
      hideScrubber();
    }
  };
  private static final int ANIMATION_DURATION = 250;

  public UIScrubber(Context context) {
    super(context);
    init(context);
  }

  public UIScrubber(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public UIScrubber(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  private void init(Context context) {

    layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
    setLayoutManager(layoutManager);
    setItemAnimator(new DefaultItemAnimator());
    scrubberHeight = context.getResources().getDimensionPixelSize(R.dimen.scrubberHeight);
  }

  /**
   * Each call builds a fresh adapter, so the active position starts again at 0.
   */
  public void setScrubberItems(TwixlReaderAndroidActivity activity, final ArrayList<Article> articles) {

    this.activity = activity;
    final ArrayList<Article> allowedArticles = new ArrayList<>();
    for (Article article : articles) {
      if (article.isShowInScrubber()) {
        allowedArticles.add(article);
      }
    }
    this.allArticles = articles;
    this.visibleArticles = allowedArticles;
    adapter = new UIScrubberAdapter(activity, allowedArticles, this);
    setAdapter(adapter);
  }

  public void pageChanged(int articleIndex) {

    if(adapter != null) {
      int newVisibleIndex = visibleIndexForPage(articleIndex);
      if (newVisibleIndex != NO_VISIBLE_INDEX) {
        scrollToScrubberItem(newVisibleIndex);
      }
    }
  }

  private void scrollToScrubberItem(int newVisibleIndex) {

    // Puts the item before the active one at the left edge. Active 5 leaves item 4 leftmost;
    // Math.max keeps active 0 at position 0 instead of -1.
    layoutManager.scrollToPositionWithOffset(Math.max(0, newVisibleIndex - 1), 0);
    adapter.setActiveIndex(newVisibleIndex);
    // Rebinds every cell, so the old active cell loses its highlight and the new one gains it.
    adapter.notifyDataSetChanged();
  }

  /**
   * Walks back from the page to the nearest article shown in the strip. With A shown, B and C
   * hidden and D shown, index 2 reaches A and returns 0, while index 3 returns 1.
   */
  private int visibleIndexForPage(int articleIndex) {

    for (int index = articleIndex; index >= 0; index--) {
      Article article = allArticles.get(index);
      if(article.isShowInScrubber()) {
        return visibleArticles.indexOf(article);
      }
    }
    return NO_VISIBLE_INDEX;
  }
  /**
   * Highlights the tapped cell at once, maps its strip position back to the full list, and opens
   * page 0 of that article.
   */
  @Override
  public void articleSelected(int visibleIndex) {

   scrollToScrubberItem(visibleIndex);
    Article selectedArticle = visibleArticles.get(visibleIndex);
    int newArticleIndex = allArticles.indexOf(selectedArticle);
    Pagelink.doArticleAndPageLink(activity, newArticleIndex, 0);
  }

  public void toggleScrubber() {

    Log.i("UIScrubber", "Toggle " + isVisible);
    if(isVisible) {
      hideScrubber();
    } else {
      showScrubber();
    }
  }

  public void showScrubber() {

    // The flag changes before the animation, so a toggle during a slide reverses it.
    isVisible = true;
    doAnimation(false);
    resetAutoHideHandler();
  }

  public void hideScrubber() {

    isVisible = false;
    doAnimation(true);
    removeAutoHideCallback();
  }

  /**
   * The view is made visible when any slide starts, so a slide-in can be seen; it becomes GONE
   * only when a hide slide ends.
   */
  private void doAnimation(final boolean hide) {

    Animation animation = getAnimation(hide);
    animation.setInterpolator(new DecelerateInterpolator());
    animation.setDuration(ANIMATION_DURATION);
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {

        UIScrubber.this.setVisibility(VISIBLE);
      }

      @Override
      public void onAnimationEnd(Animation animation) {

        UIScrubber.this.setVisibility(hide ? GONE : VISIBLE);
      }

      @Override
      public void onAnimationRepeat(Animation animation) {

      }
    });
    startAnimation(animation);
  }

  private Animation getAnimation(final boolean hide) {

    // Offsets are in pixels: hiding moves down from 0 to scrubberHeight, and showing moves back up
    // from scrubberHeight to 0.
    return hide ? new TranslateAnimation(0, 0, 0, scrubberHeight) : new TranslateAnimation(0 , 0, scrubberHeight, 0);
  }

  @Override
  public boolean onTouchEvent(MotionEvent e) {

        // Any touch restarts the countdown, and the event still goes to RecyclerView so the strip
        // scrolls.
        resetAutoHideHandler();
        return super.onTouchEvent(e);
    }

    private void resetAutoHideHandler() {

        // Removing first leaves at most one pending hide.
        removeAutoHideCallback();
        autoHideHandler.postDelayed(autoHideRunnable, scrubberTimout);
    }

    private void removeAutoHideCallback() {

        autoHideHandler.removeCallbacks(autoHideRunnable);
    }

    public void setTimeout(Double scrubberTimout) {
        // Rounded to whole milliseconds, so 2500.6 becomes 2501; a pending hide keeps its old
        // delay until the next reset.
        this.scrubberTimout = (int) Math.round(scrubberTimout);
    }
}
