/*
 * Supplies a ViewPager with one BakerContainerView for each content entry of a book, and builds
 * each page's address from the magazine path. Pages are made on demand and removed when the pager
 * drops them. The view itself is the key for its page.
 */
package com.allalin.androidreader.baker.abaker.views;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.baker.abaker.model.BookJson;
import com.allalin.androidreader.baker.abaker.model.TMPageContent;

import java.io.File;
import java.util.List;

public class BakerPagerAdapter extends PagerAdapter {

    public static final String TAG = BakerPagerAdapter.class.getSimpleName();

    private TwixlReaderAndroidActivity activity;
    private BookJson book;
    private String magazinePath;


    public BakerPagerAdapter(BookJson book, String magazinePath, TwixlReaderAndroidActivity activity) {
        this.activity = activity;
        // Null arguments become an empty book and an empty path, so neither field is ever null.
        if (book == null) {
            this.book = new BookJson();
        } else {
            this.book = book;
        }
        if (magazinePath == null) {
            this.magazinePath = "";
        } else {
            this.magazinePath = magazinePath;
        }
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {

        List<TMPageContent> contents = this.book.getContents();
        TMPageContent pageContent = contents.get(position);

        // A live book's http(s) base is loaded as a URL, a local book folder as a file.
        String url = this.magazinePath.matches("(?i)https?://.*")
                ? this.magazinePath + (this.magazinePath.endsWith("/") ? "" : "/") + pageContent.getUrl()
                : "file:///" + new File(this.magazinePath + File.separator + pageContent.getUrl()).getAbsolutePath();

        BakerContainerView bakerContainerView = new BakerContainerView(this.activity, url);

        collection.addView(bakerContainerView);
        return bakerContainerView;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public int getCount() {
        return this.book.getContents().size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself, so a view belongs to a page exactly when it is
        // that same object.
        return view.equals(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // Titles are just the 1-based position, so position 0 gives OBJECT 1.
        return "OBJECT " + (position + 1);

    }


    public BookJson getBook() {
        return book;
    }
}
