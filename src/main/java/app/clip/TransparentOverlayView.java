/*
 * A plain View that the caller positions by hand with explicit bounds and keeps fully transparent.
 * Its drawing and touch handling are left to View. The constructor decodes two drawable resources
 * through BitmapFactory.
 */
package app.clip;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import app.res3.DrawableRes;

public class TransparentOverlayView extends View
{
  public TransparentOverlayView(Context paramContext)
  {
    super(paramContext);
    loadBitmaps(paramContext);
  }

  void loadBitmaps(Context paramContext)
  {
    Resources localResources = paramContext.getResources();
    BitmapFactory.decodeResource(localResources, DrawableRes.overlayImage);
    BitmapFactory.decodeResource(localResources, DrawableRes.overlayAltImage);
  }

  /**
   * Arguments are left, top, right and bottom, in the parent's coordinates. Alpha 0 makes the
   * background invisible whatever the color channels are.
   */
  public void placeAt(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    layout(paramInt1, paramInt2, paramInt3, paramInt4);
    int i = Color.argb(0, 0, 0, 0);
    setBackgroundColor(i);
  }

  @Override
  protected void onDraw(Canvas paramCanvas)
  {
    super.onDraw(paramCanvas);
  }

  @Override
  public boolean onTouchEvent(MotionEvent paramMotionEvent)
  {
    return super.onTouchEvent(paramMotionEvent);
  }
}
