/*
 * Supplies the TocElement rows of a list in two modes: a table of contents built from articles,
 * which supports text search over page contents, and a bookmark list passed in ready-made. Each
 * row shows a title, a subtitle and a thumbnail, and in bookmark mode a bookmark toggle whose
 * state is read from BookmarkHandler on every bind. The adapter is its own click listener. A tap
 * on the toggle adds or removes the bookmark and refreshes the topbar icon. A tap on the row
 * reports its element to TocListener. Filtering replaces tocarticles_filtered, the list that
 * getCount and getView read.
 */
package com.allalin.androidreader.topbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.allalin.androidreader.R;
import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.JsonArticle;
import com.allalin.androidreader.model.JsonOrientationPage;
import com.allalin.androidreader.model.TocElement;

import java.util.ArrayList;
import java.util.Locale;

public class TOCAdapter extends ArrayAdapter<TocElement> implements View.OnClickListener, Filterable {
		public final String TAG="com.allalin.androidreader.topbar.TOCAdapter";

		/**
		 * Source for searches. The bookmark constructor leaves it empty, so in bookmark mode any
		 * non-empty search word yields no rows.
		 */
		ArrayList<JsonArticle> tocarticles = new ArrayList<JsonArticle>();
		ArrayList<TocElement> tocarticles_filtered = new ArrayList<TocElement>();

		Context mContext;
		TocListener listener;
		private BookmarkHandler bookmarkhandler;
		boolean showBookmarks=false; //TOC=false, bookmarks=true
		
	 public TOCAdapter(final Context applicationContext,
			ArrayList<JsonArticle> tocarticles, TocListener listener, BookmarkHandler bookmarkHandler) {
		// Resource 0 is enough because getView inflates its own layout, and getCount uses
		// tocarticles_filtered rather than the superclass's list.
		super(applicationContext, 0);
		mContext = applicationContext;
		this.tocarticles=tocarticles;
		this.tocarticles_filtered = TocElement.listFromArticles(tocarticles);
		this.listener=listener;
		this.bookmarkhandler=bookmarkHandler;
		
		showBookmarks=false;
	}
	 public TOCAdapter(final Context applicationContext,
				ArrayList<TocElement> bookmarks, TocListener listener, BookmarkHandler bookmarkHandler, boolean showBookmarks) {
			super(applicationContext, 0);
			mContext = applicationContext;
			this.tocarticles_filtered=bookmarks;
			this.listener=listener;
			this.bookmarkhandler=bookmarkHandler;
			// Bookmark mode shows the toggle icon in every row.
			this.showBookmarks=true;
			
		}
	

	public int getCount() {
				return tocarticles_filtered.size();
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
				ViewHolder holder;
				// A ViewHolder keeps references to children views to avoid unnecessary calls
				// to findViewById() on each row.
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.toccell, null);
					// The row and its bookmark icon share this listener, and onClick tells them
					// apart by view id.
					convertView.setOnClickListener(this);
					// Creates a ViewHolder and store references to the children views
					// we want to bind data to.
					holder = new ViewHolder();
					holder.tvTitle = (TextView) convertView
							.findViewById(R.id.tvTocName);
					holder.tvSubtitle = (TextView) convertView
							.findViewById(R.id.tvTocSubtitle);
					holder.ivThumbnail = (ImageView) convertView
							.findViewById(R.id.ivTocThumbnail);
					holder.ivBookmark = (ImageView) convertView
							.findViewById(R.id.ivBookmarkCell);
					holder.ivBookmark.setOnClickListener(this);
					
					// A recycled view keeps its holder, so every field below is rebound, because
					// the row may have shown another element before.
					convertView.setTag(holder);
				} else {
					// Get the ViewHolder back to get fast access to the TextView
					// and the ImageView.
					holder = (ViewHolder) convertView.getTag();
				}
				if (!showBookmarks) {
					holder.ivBookmark.setVisibility(View.GONE);
				}
				else {
					holder.ivBookmark.setVisibility(View.VISIBLE);
				}
				//check bookmark status
				TocElement element = tocarticles_filtered.get(position);
				// The status is read at bind time, cached in the holder and shown by the icon; onClick
				// toggles based on this cached value.
				holder.isBookmarked = bookmarkhandler.isBookmark(element.getArticleNumber(), element.getPageNumber());
				holder.ivBookmark.setImageDrawable(mContext.getResources().getDrawable(holder.isBookmarked ? R.drawable.topbar_bookmark : R.drawable.topbar_unchecked_bookmark));
				// The icon's tag is the holder, so onClick can reach the element and its cached
				// bookmark state.
				holder.ivBookmark.setTag(holder); //for clicks on bookmark in cell
				
				
				
				// Updating the element keeps row taps reporting the element now shown, not the one
				// shown before recycling.
				holder.element=element;
				holder.tvTitle.setText(element.getTitle());
				setSubtitle(holder, element);

				Drawable thumbnail = element.getThumbImage();
				if (thumbnail!=null) holder.ivThumbnail.setImageDrawable(thumbnail);

				return convertView;
	}
		// Encapsulates the views of our TOC thumbnail cells
		static class ViewHolder {
			TextView tvTitle;
			TextView tvSubtitle;
			ImageView ivThumbnail;
			ImageView ivBookmark; //used in bookmarkview to remove a bookmark
			TocElement element;
			boolean isBookmarked;
		}
		
		private void setSubtitle(final ViewHolder holder, final TocElement element) {
			holder.tvSubtitle.setVisibility(View.VISIBLE);
			String one_page=mContext.getResources().getString(R.string.onepage);
			
		    // Any other page number shows the R.string.onepage text, a space, and
		    // getHumanPageNumber().
		    if (element.getPageNumber()==-1) {
		    	// Only show the tagline
				String subtitle=element.getTagline();
				holder.tvSubtitle.setText(subtitle);
			}
			else {
				holder.tvSubtitle.setText(one_page+" "+element.getHumanPageNumber());
			}
		}


		public void onClick(View v) {
			// if this is a bookmarkcell click, invoke bookmarkhandler 

			if (v.getId()==R.id.ivBookmarkCell) {
				ImageView ivBookmark = (ImageView) v;
				ViewHolder button_holder = (ViewHolder) v.getTag();
				boolean isBookmarked = button_holder.isBookmarked;
				int article_id = button_holder.element.getArticleNumber();
				int page_id = button_holder.element.getPageNumber();
				// The flag and the icon change before storage is written, so a second tap toggles
				// back even before the list is rebound.
				if (isBookmarked) { //remove bookmark
					((ViewHolder) v.getTag()).isBookmarked=false;
					ivBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.topbar_unchecked_bookmark));
					bookmarkhandler.removeBookmark(article_id, page_id);
					
				}
				else { //add bookmark
					((ViewHolder) v.getTag()).isBookmarked=true;
					ivBookmark.setImageDrawable(mContext.getResources().getDrawable(R.drawable.topbar_bookmark));
					bookmarkhandler.addBookmark(article_id, page_id);
				}
				
				//update bookmark icon in topbar
				if (TwixlReaderAndroidActivity.topbar!=null) {
					TwixlReaderAndroidActivity.topbar.showIsBookmarked();
				}
			}
			else {
				// The exact class check makes sure the tag is a ViewHolder before the casts; taps
				// on views without one are ignored.
				if (v.getTag()!=null && v.getTag().getClass()==ViewHolder.class) {
					TMLog.i(this.getClass(), "TOC. "+((ViewHolder) v.getTag()).element.getHumanPageNumber());
					listener.onJsonArticleSelected(((ViewHolder) v.getTag()).element);
				}
			}
		}

		/*
		 * Interface used to report that a page has been selected  
		 */
		public interface TocListener {
			void onJsonArticleSelected(TocElement element);
		}

		//---filter---
		public void filter(String word) {
			getFilter().filter(word);
		}

		public Filter getFilter() {
			// A new Filter is made on each call, so filter() always starts a fresh filter.
			Filter filter = new Filter() {
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {

					// FilterResults.values is typed Object, hence the unchecked cast; the whole
					// list is replaced and the list view redrawn.
					tocarticles_filtered = (ArrayList<TocElement>) results.values;
					notifyDataSetChanged();
				}

				@Override
				protected FilterResults performFiltering(CharSequence search_word) {
					FilterResults results = new FilterResults();
					// A null or empty word resets to the full contents list.
					if (search_word != null && search_word.toString().length() > 0) {
						// A new list: the shown one is only replaced in publishResults, on the UI thread.
						ArrayList<TocElement> filtered = new ArrayList<TocElement>();

						for (int index = 0; index < tocarticles.size(); index++) {
							JsonArticle article = tocarticles.get(index);
							// Matching is case-insensitive substring search with English-locale
							// lowercasing: "alps" matches page text containing "ALPS".
							ArrayList<JsonOrientationPage> pages = article.getPages().getDetailPages();
							for (int i = 0; i < pages.size(); i++) {
								JsonOrientationPage p = pages.get(i);
								if (p.getText().toString()
										.toLowerCase(Locale.ENGLISH)
										.contains(search_word.toString().toLowerCase(Locale.ENGLISH))) {
									// One row per matching page, so an article with two matching
									// pages gives two rows.
									filtered.add(new TocElement(p,article));
								}
							}
						}
						results.values = filtered;
						results.count = filtered.size();

					} else {
						results.values = TocElement.listFromArticles(tocarticles);
						results.count = tocarticles.size();								
					}
					return results;
				}
			};
			return filter;
		}


	}
