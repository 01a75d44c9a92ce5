/*
 * Binds the strip's articles to cells that show each article's orientation-dependent thumbnail and
 * title, and marks one position as active. The owner sets the active index and then calls
 * notifyDataSetChanged. Each bind compares its position with that index to choose the border
 * colour and full colour or grey. Taps go back through ScrubberClickListener with the position in
 * this list. Colours and border widths come from a Properties instance the adapter creates and
 * passes to every view holder.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.R;
import com.allalin.androidreader.Util;
import com.allalin.androidreader.model.Article;
import com.allalin.androidreader.model.Properties;

import java.io.File;
import java.util.ArrayList;

public class UIScrubberAdapter extends RecyclerView.Adapter<UIScrubberAdapter.ScrubberViewHolder> {

  /**
   * In UIScrubber this is the same list object as visibleArticles.
   */
  private ArrayList<Article> articles = new ArrayList<>();
  private Context context;
  /**
   * Base directory that thumbnail filenames are resolved against, fixed for the adapter's life.
   */
  private final File imageBasePath;
  private Properties properties = new Properties();
  /**
   * 0 until setActiveIndex, so the first cell is highlighted before any page change.
   */
  private int activeIndex = 0;
  private ScrubberClickListener clickListener;
  /**
   * Worked out once from the active page label colour at full opacity and used for every title,
   * active or not.
   */
  private final int titleTextcolor;

  public UIScrubberAdapter(Context context, ArrayList<Article> articles, ScrubberClickListener clickListener) {

    this.context = context;
    this.articles = articles;
    this.clickListener = clickListener;
    this.imageBasePath = FileLocator.getPathForUrl("");
    this.titleTextcolor = Util.getColorFromStringWithOpacity(properties.getScrubberActivePageLabelColor(), 1.0);
  }

  @Override
  public ScrubberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // RecyclerView attaches the cell itself, hence false.
    View layout = LayoutInflater.from(context).inflate(R.layout.scrubber_item_cell, parent, false);
    return new ScrubberViewHolder(layout, properties);
  }

  @Override
  public void onBindViewHolder(ScrubberViewHolder holder, final int position) {

    Article article = articles.get(position);
    holder.configureTitleView(holder, article);

    // The thumbnail file is taken from the page for the current orientation.
    String thumbImageFilename = article.getOrientationAwarePage().getThumb();
    // The active cell gets the active border colour and the others the inactive one; setActive
    // also shows the active cell in full colour.
    holder.loadImage("file:///" + imageBasePath.toString() + File.separator + thumbImageFilename, position == activeIndex);
    holder.setActive(position == activeIndex);
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Reports the strip position; UIScrubber maps it to an index in the full list.
        clickListener.articleSelected(position);
      }
    });
  }

  @Override
  public int getItemCount() {

    return articles.size();
  }

  public int getActiveIndex() {

    return activeIndex;
  }

  /**
   * Nothing is redrawn here; the caller must notify the adapter.
   */
  public void setActiveIndex(int activeIndex) {

    this.activeIndex = activeIndex;

  }

  public interface ScrubberClickListener {

    void articleSelected(int visibleIndex);
  }

  public class ScrubberViewHolder extends RecyclerView.ViewHolder {

    private UIScrubberImage imageView;
    private TextView title;
    private Properties properties;

    public ScrubberViewHolder(View itemView, Properties properties) {

      super(itemView);
      this.properties = properties;
      this.imageView = (UIScrubberImage) itemView.findViewById(R.id.scrubber_thumb_image);
      // A new cell starts with no bitmap until ImageLoader delivers one.
      imageView.setImageBitmap(null);
      this.title = (TextView) itemView.findViewById(R.id.scrubber_thumb_title);
    }

    public void configureTitleView(ScrubberViewHolder holder, Article article) {

      holder.title.setTextColor(titleTextcolor);
      holder.title.setText(article.getOrientationAwarePage().getTitle());
    }

    public void loadImage(String url, boolean activepage) {
      // The view is resized before the image request; ImageLoader fills it in later.
      imageView.adjustLayoutParams(properties);
      ImageLoader.getInstance().displayImage(url, imageView);
      int borderColor = Util.getColorFromStringWithOpacity(activepage ? properties.getScrubberActivePageBorderColor() : properties.getScrubberInactivePageBorderColor(), 1.0);
      // Both states use the larger border width, so a cell keeps its size when it becomes active
      // and only its colour changes. Active 4 and inactive 2 give 4 for both.
      int maxBorderWidth = (int) (properties.getScrubberActivePageBorderWidth() > properties.getScrubberInactivePageBorderWidth() ? properties.getScrubberActivePageBorderWidth() : properties.getScrubberInactivePageBorderWidth());
      imageView.setBorderAndDimension(maxBorderWidth, borderColor);
    }

    public void setActive(boolean activePage) {
      ColorMatrix matrix = new ColorMatrix();
      // Saturation 1 keeps the thumbnail's colours and 0 turns it grey.
      matrix.setSaturation(activePage ? 1 : 0);
      ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
      imageView.setColorFilter(filter);
    }
  }
}
