/*
 * An ImageView that sizes itself to a fixed thumbnail box plus a border and paints that border
 * over its image. adjustLayoutParams chooses the box from orientation and TMBuilder.xmlWidth and
 * stores the inner bitmap size. setBorderAndDimension supplies the border width and colour, and
 * onDraw paints rectangles from those values. The parent must be a RelativeLayout, since the
 * layout params are cast to that type.
 */
package com.allalin.androidreader.scrubber;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.allalin.androidreader.TwixlReaderAndroidActivity;
import com.allalin.androidreader.UIBase.TMBuilder;
import com.allalin.androidreader.model.Properties;

public class UIScrubberImage extends ImageView {

  /**
   * Border thickness in pixels; until setBorderAndDimension runs it is 0 and no border shows.
   */
  private int borderWidth;
  /**
   * Inner image size without the border, set by adjustLayoutParams.
   */
  private int bitmapHeight;
  private int bitmapWidth;
  private Paint paint = new Paint();

  public UIScrubberImage(Context context) {
    super(context);
    init();
  }

  public UIScrubberImage(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public UIScrubberImage(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init();
  }

  private void init() {
    setBackgroundColor(Color.TRANSPARENT);
  }


  public void setBorderAndDimension(int borderWidth, int borderColor) {
    this.borderWidth = borderWidth;
    paint.setColor(borderColor);
    paint.setAntiAlias(true);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // The image is drawn first, so the border rectangles lie on top of it.
    super.onDraw(canvas);

    // Top strip, running from the left edge across the bitmap width plus one border width.
    canvas.drawRect(0, 0, (bitmapWidth+borderWidth) , borderWidth, paint);
    canvas.drawRect(0, borderWidth, borderWidth , (bitmapHeight+borderWidth), paint);
    canvas.drawRect(0, (bitmapHeight+borderWidth), (bitmapWidth+(borderWidth*2)),(bitmapHeight+(borderWidth*2)), paint);
    canvas.drawRect((bitmapWidth+(borderWidth*2)), 0, (bitmapWidth+borderWidth), (bitmapHeight+borderWidth) ,paint);

  }

  public void adjustLayoutParams(Properties properties) {

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)getLayoutParams();
    int maxBorderWidth = (int) (properties.getScrubberActivePageBorderWidth() > properties.getScrubberInactivePageBorderWidth() ? properties.getScrubberActivePageBorderWidth() : properties.getScrubberInactivePageBorderWidth());
    // The border sits on both sides. A width of 3 gives 6, so the portrait box of 128 by 167
    // becomes 134 by 173.
    int borderOffset = maxBorderWidth * 2;
    int newWidth;
    int newHeight;
    if(TwixlReaderAndroidActivity.isPortrait) {
       newWidth = 128+borderOffset;
       newHeight = 167+borderOffset;
    } else {
      // In landscape the box is 214 by 126 when TMBuilder.xmlWidth equals 1280, and 171 by 128
      // otherwise.
      newWidth = TMBuilder.xmlWidth == 1280 ? 214 + borderOffset: 171 + borderOffset;
      newHeight =  TMBuilder.xmlWidth == 1280 ? 126 + borderOffset: 128 + borderOffset;
    }
    // The view sizes include the border on both sides; onDraw adds it to the bitmap size.
    this.bitmapHeight = newHeight - borderOffset;
    this.bitmapWidth = newWidth - borderOffset;
    layoutParams.height =  newHeight;
    layoutParams.width =  newWidth;
    // Centres the cell horizontally in its RelativeLayout parent.
    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
    setLayoutParams(layoutParams);
  }
}
