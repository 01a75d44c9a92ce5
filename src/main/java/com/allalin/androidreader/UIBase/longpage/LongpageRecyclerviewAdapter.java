package com.allalin.androidreader.UIBase.longpage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.ReaderApplication;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;
import com.allalin.androidreader.util.ViewUtil;

import java.io.File;
import java.io.IOException;

/**
 * Splits a long page image into rows SPLIT_HEIGHT source pixels high. Each row is split into tiles
 * SPLIT_HEIGHT wide, plus a narrower remainder tile, and the tiles are decoded again on every
 * bind.
 */
public class LongpageRecyclerviewAdapter extends RecyclerView.Adapter<LongpageRecyclerviewAdapter.LongpageViewHolder> {

    private final static int FULL_TYPE = 1;
    private final static int LAST_TYPE = 2;

    private final int totalItems;
    private final Context context;
    private final int pageWidth;
    private final int pageHeight;
    private final BitmapFactory.Options bitmapOptions;
    private final double latestVerticalHeight;
    private double latestHorizontalWidth;
    private int horizontalPieces;
    private BitmapRegionDecoder bitmapDecoder;

    /**
     * Used both as the row height and as the tile width, in source pixels.
     */
    private final static int SPLIT_HEIGHT = 700;

    public LongpageRecyclerviewAdapter(Context context, Page longpage) {
        this.context = context;
        try {
            File imageFile = FileLocator.getPathForUrl(longpage.getFull());

            bitmapDecoder = BitmapRegionDecoder.newInstance(imageFile.toString(), true);
            // For example, a width of 1500 gives 2 full tiles and a remainder of 100.
            horizontalPieces = bitmapDecoder.getWidth() / SPLIT_HEIGHT;
            latestHorizontalWidth = bitmapDecoder.getWidth() % SPLIT_HEIGHT;

        } catch (IOException e) {
            // If this fails, horizontalPieces and latestHorizontalWidth stay 0, so binds add no
            // tiles.
            TMLog.e(LongpageRecyclerviewAdapter.class, e);
        }
        this.pageWidth = (int) Math.round(ReaderApplication.width);
        this.pageHeight = (int) longpage.getHeight();

        bitmapOptions = new BitmapFactory.Options();

        // calculate the number of items based on the splits
        this.totalItems = (int) (longpage.getHeight() / (double) SPLIT_HEIGHT);
        // a separate last view is required
        this.latestVerticalHeight = longpage.getHeight() % (double) SPLIT_HEIGHT;
    }

    @Override
    public int getItemViewType(int position) {
        // the last item is shorter, when the height leaves a remainder
        return (getItemCount() - 1 == position && latestVerticalHeight > 0) ? LAST_TYPE : FULL_TYPE;
    }

    @Override
    public LongpageViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        RelativeLayout horizontalContainer = new RelativeLayout(this.context);
        // the last item may have a different height
        double height = (type == LAST_TYPE) ? latestVerticalHeight : SPLIT_HEIGHT;

        // The width is the screen width, and the height is source pixels times
        // ReaderApplication.scale, matching the tile sizes in addBitmap.
        horizontalContainer.setLayoutParams(new LinearLayout.LayoutParams(pageWidth, (int) (height * ReaderApplication.scale)));
        return new LongpageViewHolder(horizontalContainer);
    }

    @Override
    public void onBindViewHolder(LongpageViewHolder longpageViewHolder, int position) {
        // Must run first, because a recycled holder still holds the image views of its previous
        // row.
        longpageViewHolder.cleanup();

        // For example, position 2 covers source rows 1400 to 2100, or 1400 plus the remainder if
        // it is the last item.
        int startYPoint = (position * SPLIT_HEIGHT);
        // the last item may have a different height
        boolean isLastItem = getItemViewType(position) == LAST_TYPE;
        int bottomYposition = (int) Math.round(startYPoint + (isLastItem ? latestVerticalHeight : SPLIT_HEIGHT));

        // Nothing is cached, because a holder can be bound to any position at any time.
        for (int i = 0; i < horizontalPieces; i++) {
            // split the bitmap, we do not know when recyclerview will bind items
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(i * SPLIT_HEIGHT, startYPoint, (i + 1) * SPLIT_HEIGHT, bottomYposition), bitmapOptions);

            longpageViewHolder.addBitmap(horizontalBitmap);
        }

        // add the last part, if the width is not an exact multiple of the split size
        if (latestHorizontalWidth > 0) {
            int lastPiecesStartPoint = horizontalPieces * SPLIT_HEIGHT;
            Bitmap horizontalBitmap = bitmapDecoder.decodeRegion(new Rect(lastPiecesStartPoint, startYPoint, (int) (lastPiecesStartPoint + latestHorizontalWidth), bottomYposition), bitmapOptions);
            longpageViewHolder.addBitmap(horizontalBitmap);
        }
    }

    /**
     * For example, a height of 1500 gives 2 full rows plus one of 100, so 3 items. A height of
     * 1400 gives just 2.
     */
    @Override
    public int getItemCount() {
        // add one extra item for the last rect
        return totalItems + ((latestVerticalHeight > 0) ? 1 : 0);
    }

    public int getPageHeight() {
        return pageHeight;
    }

    /**
     * A ViewHolder for a longpage. Contains of a single horizontal row full of imagesViews
     */
    public class LongpageViewHolder extends RecyclerView.ViewHolder {

        private RelativeLayout horizontalContainer;

        /**
         * Starts at 0, which RelativeLayout treats as no anchor, so the first tile sits at the
         * left edge.
         */
        private int previousPageViewId;

        public LongpageViewHolder(View itemView) {
            super(itemView);
            this.horizontalContainer = (RelativeLayout) itemView;
        }

        /**
         * Adds a bitmap to this row, at the correct place in the current row
         */
        public void addBitmap(Bitmap bitmap) {
            ImageView imageView = new ImageView(context);
            int viewId = ViewUtil.getNextViewId();
            imageView.setId(viewId);

            // Scaled by the same factor as the row height, so the tiles fill the row.
            RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams((int) Math.round(bitmap.getWidth() * ReaderApplication.scale), (int) Math.round(bitmap.getHeight() * ReaderApplication.scale));
            imageViewParams.addRule(RelativeLayout.RIGHT_OF, previousPageViewId);
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            horizontalContainer.addView(imageView, imageViewParams);

            // Each new tile is anchored right of the last one, so tiles line up left to right in
            // call order.
            this.previousPageViewId = viewId;
        }

        /**
         * Removes all the images from the row. Done when Android re-uses a viewHolder
         */
        public void cleanup() {
            horizontalContainer.removeAllViews();
        }
    }
}
