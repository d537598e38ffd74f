/*
 * An ImageView that draws a bitmap through its own matrix and lets the user pinch-zoom, double-tap
 * zoom, drag to pan and press back to undo a zoom. Every transform edits _displayMatrix, which
 * only gets uniform scales and translations, so its first value is the current scale. zoomTo
 * clamps to the range set in setImageBitmap and scales around a focal point. center then keeps the
 * image centered when it is smaller than the view and leaves no gap at an edge when it is larger.
 * A bitmap set before layout is held in a runnable that onLayout runs.
 */
package com.pelsatia.publishermobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public final class TouchImageView extends ImageView implements GestureDetector.OnGestureListener {

  /*inner classes *************************************************************/
  private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
      @Override
      public boolean onScale(ScaleGestureDetector detector) {
          float scaleFactor = detector.getScaleFactor();
          float origScale = getScale();
          // The new scale is clamped here and again inside zoomTo; the gesture's focus is the
          // fixed point of the zoom.
          float newScale = origScale * scaleFactor;
          if (newScale < _minZoom) {
              newScale = _minZoom;
          } else if (newScale > _maxZoom) {
              newScale = _maxZoom;
          }
          
          zoomTo(newScale, detector.getFocusX(), detector.getFocusY());
          return true;
      }
      
      @Override
      public boolean onScaleBegin(ScaleGestureDetector detector) {
          return true;
      }
  }
  

  /*members ********************************************************************/
  
  static final float SCALE_RATE = 1.25F;
  
  private GestureDetector mGestureDetector;
  private ScaleGestureDetector mScaleDetector;

  private float _bitmapWidth;
  private float _bitmapHeight;

  /**
   * Reused buffer for reading matrix values, so getScale allocates nothing.
   */
  private final float[] _matrixValues = new float[9];
  
  /**
   * Defaults of 1 to 2 come from init; setImageBitmap lowers _minZoom so the whole bitmap can fit.
   */
  private float _maxZoom;
  private float _minZoom;

  private Matrix _displayMatrix = new Matrix();
  private Bitmap _bitmap = null;
  

  /*methods ********************************************************************/
  
  public TouchImageView(Context context) {
      super(context);
      init(context);
  }

  public TouchImageView(Context context, AttributeSet attrs) {
      super(context, attrs);
      init(context);
  }
  
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
      super.onLayout(changed, left, top, right, bottom);
      Runnable onLayoutRunnable = mOnLayoutRunnable;
      if (onLayoutRunnable != null) {
          // Cleared before running, so the pending bitmap is applied only once.
          mOnLayoutRunnable = null;
          onLayoutRunnable.run();
      }

      if (_bitmap != null) {
          // Re-centers on every layout, such as after a size change.
          center(true, true);
      }
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // Tracking the first press lets onKeyUp see isTracking and treat the release as a
              // completed back press.
              if (event.getRepeatCount() == 0) {
                  event.startTracking();
                  return true;
              }
              break;
      }
      return super.onKeyDown(keyCode, event);
  }


  public boolean onKeyUp(int keyCode, KeyEvent event) {
      switch (keyCode) {

          case KeyEvent.KEYCODE_BACK:
              // When the view is zoomed above 1, the back release resets to scale 1 and is
              // consumed; otherwise it goes to default handling.
              if (event.isTracking() && !event.isCanceled()) {

                  // if can go back, then just undo the
                  // zoom
                  if (getScale() > 1.0F) {
                      zoomTo(1.0F);
                      return true;
                  }
                  // otherwise, do the default operation for
                  // the
                  // back key
              }
              break;
      }

      return super.onKeyUp(keyCode, event);
  }


  public void setImageBitmap(Bitmap bitmap) {
      final int viewWidth = getWidth();
      
      // Before layout the width is 0, so the bitmap is held in mOnLayoutRunnable; a later call
      // before layout replaces it.
      if (viewWidth <= 0) {
          // not laid out yet - retry after layout
          mOnLayoutRunnable = new Runnable() {

              public void run() {
                  setImageBitmap(bitmap);
              }
          };
          return;
      }
      
      float viewHeight = getHeight();

      super.setImageBitmap(bitmap);

      // Back to scale 1 with no offset before the fit is computed.
      _displayMatrix.reset();

      _bitmap = bitmap;
      if (bitmap != null) {
          _bitmapWidth = bitmap.getWidth();
          _bitmapHeight = bitmap.getHeight();

          // Calculate the minimum scale so that the scaled bitmap fits into the view.
          _minZoom = Math.min(1.0F, viewWidth / _bitmapWidth);
          // This first zoom fits the width only: a 2000-pixel-wide bitmap in a 1000-pixel view
          // gives 0.5; a bitmap no wider than the view stays at 1.
          if (_minZoom < 1.0F) {
              zoomTo(_minZoom);
          }
          
          // The floor then also allows fitting the height, e.g. 800 / 2000 = 0.4, without zooming
          // to it now. With a null bitmap the previous limits stay.
          _minZoom = Math.min(_minZoom, viewHeight / _bitmapHeight);
      }

      center(true, false);
  }

  public void clear() {
      setImageBitmap(null);
  }

  protected void center(boolean horizontal, boolean vertical) {
      if (_bitmap == null) {
          return;
      }

      Matrix m = _displayMatrix;

      float deltaX = 0.0F, deltaY = 0.0F;
      // The bitmap bounds are mapped through the matrix to get their on-screen position and size.
      RectF r = new RectF(0.0F, 0.0F, _bitmapWidth, _bitmapHeight);

      m.mapRect(r);

      float height = r.height();
      float width = r.width();

      if (vertical) {
          int viewHeight = getHeight();
          if (height < viewHeight) {
              // An image 600 high with top 0 in a 1000-high view gets deltaY = 200, which centers
              // it; a taller image is only moved to close a gap at the top or bottom.
              deltaY = (viewHeight - height) / 2.0F - r.top;
          } else if (r.top > 0.0F) {
              deltaY = -r.top;
          } else if (r.bottom < viewHeight) {
              deltaY = getHeight() - r.bottom;
          }
      }

      if (horizontal) {
          int viewWidth = getWidth();
          if (width < viewWidth) {
              deltaX = (viewWidth - width) / 2.0F - r.left;
          } else if (r.left > 0.0F) {
              deltaX = -r.left;
          } else if (r.right < viewWidth) {
              deltaX = viewWidth - r.right;
          }
      }

      postTranslate(deltaX, deltaY);
      setImageMatrix(_displayMatrix);
  }

  private void init(Context context) {
      // MATRIX scale type is needed for setImageMatrix to control drawing.
      setScaleType(ImageView.ScaleType.MATRIX);
      
      mGestureDetector = new GestureDetector(context, this);
      mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

      mGestureDetector.setOnDoubleTapListener(onDoubleTapListener);
      
      _minZoom = 1.0F;
      _maxZoom = 2.0F;
  }

  public boolean onDown(MotionEvent e) {
      // Returning true from onDown lets the detector deliver the later scroll and tap events.
      return true;
  }


  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
  }

  public void onLongPress(MotionEvent e) {}

  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // Scroll distances are previous minus current position, hence negated; center then reverses
      // any move that would open an edge gap or shift a smaller image off center.
      postTranslate(-distanceX, -distanceY);
      center(true, true);
      return true;
  }

  public void onShowPress(MotionEvent e) {}

  public boolean onSingleTapUp(MotionEvent e) {
      return false;
  }
  
  public boolean onTouchEvent(MotionEvent event) {
      // Both detectors see every event; only the gesture detector's result is returned.
      mScaleDetector.onTouchEvent(event);
      return mGestureDetector.onTouchEvent(event);
  }

  /*displayMatrix*///************************************************************
  
  protected float getValue(Matrix matrix, int whichValue) {
      matrix.getValues(_matrixValues);
      return _matrixValues[whichValue];
  }

  protected float getScale(Matrix matrix) {
      return getValue(matrix, 0);
  }

  protected float getScale() {
      return getScale(_displayMatrix);
  }

  protected void zoomTo(float scale, float centerX,
          float centerY) {
      if (scale > _maxZoom) {
          scale = _maxZoom;
      }
      if (scale < _minZoom) {
          scale = _minZoom;
      }

      float oldScale = getScale();
      // Scaling by the ratio turns the current scale into the target: going from 0.5 to 1 posts a
      // factor of 2 around the focal point.
      float deltaScale = scale / oldScale;

      _displayMatrix.postScale(deltaScale, deltaScale, centerX, centerY);

      center(true, true);
  }

  protected void zoomTo(final float scale, final float centerX,
          final float centerY, final float durationMs) {
      // Linear ramp: from 1 to 2 over 200 ms, the step at 100 ms targets 1.5. Elapsed time is
      // capped at durationMs, so the last step lands on the target and stops reposting.
      final float incrementPerMs = (scale - getScale()) / durationMs;
      final float oldScale = getScale();
      final long startTime = System.currentTimeMillis();

      mHandler.post(new Runnable() {
          public void run() {
              long now = System.currentTimeMillis();
              float currentMs = Math.min(durationMs, now - startTime);
              float target = oldScale + (incrementPerMs * currentMs);
              zoomTo(target, centerX, centerY);
              if (currentMs < durationMs) {
                  mHandler.post(this);
              }
          }
      });
  }

  protected void zoomTo(float scale) {
      float width = getWidth();
      float height = getHeight();

      zoomTo(scale, width / 2.0F, height / 2.0F);
  }

  
  protected void zoomToPoint(float scale, float pointX, float pointY) {
      float width = getWidth();
      float height = getHeight();

      // The tapped point is first panned to the view center, then the zoom is done around that
      // center.
      panBy(width / 2.0F - pointX, height / 2.0F
              - pointY);
      zoomTo(scale, width / 2.0F, height / 2.0F);
  }

  protected void postTranslate(float dx, float dy) {
      _displayMatrix.postTranslate(dx, dy);
  }

  protected void panBy(float dx, float dy) {
      postTranslate(dx, dy);
      setImageMatrix(_displayMatrix);
  }
  
  /*anonymous classes *********************************************************/
  
  // private member
  private Runnable mOnLayoutRunnable = null;
  
  /**
   * Bound to the looper of the thread that constructs the view.
   */
  private Handler mHandler = new Handler();

  /**
   * Field initializers run before the constructor body, so this listener already exists when init
   * installs it.
   */
  GestureDetector.OnDoubleTapListener onDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

    public boolean onDoubleTap(MotionEvent event) {
        float scale = getScale();
        float targetScale = scale * SCALE_RATE;
        // Near the maximum, a double tap returns to the minimum. Otherwise the step is 1.25x
        // capped at the maximum (1.8 gives 2.25, so 2). Below 1 with a shrunk minimum it jumps to
        // 1; failing all these, it zooms 1.25x toward the tap.
        if (Math.abs(scale - _maxZoom) < 0.01F) {
            targetScale = _minZoom;
            zoomTo(targetScale);
        } else if (targetScale > _maxZoom) {
            targetScale = _maxZoom;
            zoomTo(targetScale);
        } else if (_minZoom < 1.0F && scale < 1.0F) {
            zoomTo(1.0F);
        } else {
            zoomToPoint(targetScale, event.getX(), event.getY());
        }

        return true;
    }


    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }


    public boolean onSingleTapConfirmed(MotionEvent event) {
        return false;
    }
  };
}
