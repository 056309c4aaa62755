/*
 * Draws strokes into an off-screen bitmap the size of the view and copies that bitmap to the
 * screen in onDraw. Strokes arrive through touchDown, touchMoveTo and touchUp, either from
 * onTouchEvent or from callers outside the view. mChanged records unsaved ink until saveImage
 * writes the page as n.png. openImage keeps the page number in mCurImage. The bitmap is built only
 * once the view has a size, so a page opened before layout is loaded later in onSizeChanged.
 * setApplicationHandlerAndListener must be called before the first touch, since onTouchEvent uses
 * both.
 */
package com.lanravik.miniboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The drawing surface. The page is a bitmap the size of the view; each page is saved as one PNG
 * file in the app's files directory, where HomeActivity counts the pages.
 */
public class PadView extends View {
    private static final String TAG = "PadView";

    public interface PadViewListener {
        void onPadViewTouchDown();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Handler mHandler;
    private PadViewListener mListener;
    /**
     * The page number used to pick the file in savedPage(), set only by openImage.
     */
    private int mCurImage = 0;
    private boolean mChanged = false;
    /**
     * Lets a finished page stay on screen until the next stroke starts, which then erases it
     * first.
     */
    private boolean mCleanOnNextPenDown = false;
    /**
     * End point of the last segment; the next touchMoveTo draws from here.
     */
    private float mLastX, mLastY;

    public PadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        setBackgroundColor(Color.WHITE);
    }

    public void setApplicationHandlerAndListener(Handler handler, PadViewListener listener) {
        mHandler = handler;
        mListener = listener;
    }

    public void setDrawSize(int size) {
        mPaint.setStrokeWidth(size);
    }

    public boolean currentDrawChanged() {
        return mChanged;
    }

    public void cleanOnNextPenDown() {
        mCleanOnNextPenDown = true;
    }

    public void clear() {
        if (mBitmap != null)
            mBitmap.eraseColor(Color.TRANSPARENT);
        // A cleared page counts as changed, so the empty page will be saved over the old file.
        mChanged = true;
        invalidate();
    }

    public void touchDown(float x, float y) {
        if (mCleanOnNextPenDown) {
            mCleanOnNextPenDown = false;
            clear();
        }
        mLastX = x;
        mLastY = y;
        // Before layout there is no canvas, so the ink is dropped, but the page is still marked
        // changed.
        if (mCanvas != null)
            mCanvas.drawPoint(x, y, mPaint);
        mChanged = true;
        invalidate();
    }

    public void touchMoveTo(float x, float y) {
        // Joining each new point to the previous one gives a continuous line even when move events
        // are far apart.
        if (mCanvas != null)
            mCanvas.drawLine(mLastX, mLastY, x, y, mPaint);
        mLastX = x;
        mLastY = y;
        invalidate();
    }

    public void touchUp() {
        invalidate();
    }

    private File imageFile(int n) {
        // Page 0 maps to "0.png" in the app's files directory.
        return new File(getContext().getFilesDir(), n + ".png");
    }

    public void saveImage(int n) {
        if (mBitmap == null)
            return;
        // The stream is closed by try-with-resources. On any failure mChanged stays true, so the
        // page still counts as unsaved.
        try (FileOutputStream out = new FileOutputStream(imageFile(n))) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            mChanged = false;
        } catch (Exception e) {
            Log.e(TAG, "saveImage " + n, e);
        }
    }

    /** Before the view has a size, the page is loaded in onSizeChanged. */
    public void openImage(int n) {
        mCurImage = n;
        mChanged = false;
        newPage(savedPage());
    }

    /** The current page's file, or null where it has none. */
    private Bitmap savedPage() {
        File file = imageFile(mCurImage);
        // decodeFile yields null for a file it cannot read, which is then treated like a page with
        // no file.
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    private void newPage(Bitmap content) {
        // With no size yet no bitmap is made; onSizeChanged calls this again once layout gives
        // one.
        if (getWidth() == 0 || getHeight() == 0)
            return;
        // A fresh bitmap is made each time, and the old content is copied at (0, 0) without
        // scaling. A smaller view crops it and a larger one leaves transparent margins.
        mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (content != null)
            mCanvas.drawBitmap(content, 0, 0, null);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // On a resize the current bitmap is carried over instead of reloading the file, so unsaved
        // ink survives. The first layout has no bitmap and loads the saved page.
        newPage(mBitmap != null ? mBitmap : savedPage());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null)
            canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // Both timers are stopped before the listener and the ink, so no timeout fires in the
            // middle of a stroke.
            mHandler.sendEmptyMessage(HomeActivity.MESSAGE_SLIDESHOW_TIMEOUT_STOP);
            mHandler.sendEmptyMessage(HomeActivity.MESSAGE_DRAW_TIMEOUT_STOP);
            mListener.onPadViewTouchDown();
            touchDown(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_MOVE:
            touchMoveTo(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            touchUp();
            // The draw countdown restarts only when the finger lifts.
            mHandler.sendEmptyMessage(HomeActivity.MESSAGE_DRAW_TIMEOUT_START);
            break;
        }
        // Returning true claims the gesture, so the view keeps receiving its MOVE and UP events.
        return true;
    }
}
