/*
 * Supplies a ViewPager with a fixed, caller-supplied list of scroll views, one per page, where
 * each view is also the page's key object. Pages are attached to the container only when they have
 * no parent, and a destroyed page that is an ArticleScrollview is asked to clean up.
 */
package com.allalin.androidreader.viewpager;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.core.ArticleScrollview;

import java.util.ArrayList;

public class MyPagerAdapter extends PagerAdapter {

    public ArrayList<ScrollView> views = new ArrayList<ScrollView>();
    TwixlReaderAndroidActivity activity;


    public MyPagerAdapter(TwixlReaderAndroidActivity context, ArrayList<ScrollView> v) {
        views = v;
        activity = context;
    }

    public int getCount() {
        return views.size();
    }

    public ArrayList<ScrollView> getViews() {

        return views;
    }


    @Override
    public Object instantiateItem(ViewGroup collection, int position) {


        // The position indexes straight into the list, so it must be below getCount().
        View v = views.get(position);

        // A view can still be attached from an earlier instantiation because destroyItem never
        // removes it from the container, and adding a view that already has a parent would throw.
        if (v.getParent() == null) {
            collection.addView(v);
        }

        return v;
    }


    @Override
    public void destroyItem(ViewGroup container, int position, Object articleScrollView) {

        // Clean up the article view being destroyed.
        if(articleScrollView instanceof  ArticleScrollview){
            ((ArticleScrollview)articleScrollView).cleanUp();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public int getItemPosition (Object object)
    {
        // POSITION_NONE makes the ViewPager treat every page as changed on each
        // notifyDataSetChanged call, so all pages are instantiated again.
        return POSITION_NONE;
    }


}
