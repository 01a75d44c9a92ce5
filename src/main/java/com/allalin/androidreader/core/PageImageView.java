/*
 * Shows one page as an image: first a thumbnail set as the background, then the full image drawn
 * into the view, both read from local files through the shared ImageLoader. The constructor starts
 * the thumbnail for pages that are not long pages. render loads the full image and calls an
 * optional listener, and reset drops the image so a later render loads it again. imageLoaded links
 * the two paths, so a thumbnail that arrives after the full image is not applied.
 */
package com.allalin.androidreader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.allalin.androidreader.FileLocator;
import com.allalin.androidreader.extra.TMLog;
import com.allalin.androidreader.model.Page;

import java.io.File;

public class PageImageView extends ImageView {

    private Page page;
    /**
     * Set only when the full image finishes loading, and cleared by reset.
     */
    private boolean imageLoaded;
    /**
     * Set when the thumbnail load completes, even if the thumbnail was not applied.
     */
    private boolean previewLoaded;

    public PageImageView(Context context, Page page) {
        super(context);
        this.page = page;

        if (!page.isLongPage()) {
            previewLoaded = false;
            renderThumbnail();
        }
    }

    public void renderThumbnail() {
        // Skips the thumbnail when it has already loaded or the full image is in place.
        if (!previewLoaded && !isImageLoaded()) {

            String thumb = page.getThumb();
            File location = FileLocator.getPathForUrl(thumb);

            // If the thumbnail file is missing or is a directory, no background is set, and load
            // failures are ignored.
            if (location.exists() && !location.isDirectory()) {
                ImageLoader.getInstance().loadImage("file:///" + location.toString(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                        // The thumbnail goes in the background, so it shows behind the image area
                        // until render's completion removes it.
                        if (!isImageLoaded()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                setBackground(new BitmapDrawable(getResources(), bitmap));
                            } else {
                                setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                            }
                        }
                        previewLoaded = true;
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
        }
    }


    public void render() {
        render(null);
    }

    public void render(final ArticleLoadingListener articleLoadingListener) {
        if (!isImageLoaded()) {
            String fullImage = page.getFull();
            File location = FileLocator.getPathForUrl(fullImage);
            // Cancels any earlier display task for this view, so an older load cannot finish over
            // this one.
            ImageLoader.getInstance().cancelDisplayTask(this);

            ImageLoader.getInstance().displayImage("file:///" + location.toString(), this, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    TMLog.e(getClass(), failReason.getCause());
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {

                    imageLoaded = true;
                    // Removes the thumbnail background now that the full image covers the view.
                    setBackgroundResource(0);

                    if (articleLoadingListener != null) {
                        articleLoadingListener.articleLoaded();
                    }
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {
            // When the image is already loaded, the listener is called right away, before render
            // returns.
            if (articleLoadingListener != null) {
                articleLoadingListener.articleLoaded();
            }
        }
    }

    public Page getPage() {
        return this.page;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void reset() {
        // Clears the bitmap and the flag so the next render loads the file again, and cancels any
        // load still running for this view.
        setImageBitmap(null);
        imageLoaded = false;
        ImageLoader.getInstance().cancelDisplayTask(this);
    }

    public interface ArticleLoadingListener {
        public void articleLoaded();
    }
}
