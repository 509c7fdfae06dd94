package io.qualetor.kycamera.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Live view: draws the latest frame turned by the angle, fitted to the view and centred. A plain
 * View (not android.view.SurfaceView), so it also draws into screenshots.
 */
public class SurfaceView extends View {
    private volatile Bitmap mBitmap;
    private volatile int mAngle;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public SurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Keeps the frame to draw; callers may be on a background thread. */
    public void SetBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        postInvalidate();
    }

    /** Turns the drawing by angle degrees (clockwise). */
    public void setRotate(int angle) {
        mAngle = angle;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = mBitmap;
        if (bitmap == null) {
            return;
        }
        // Turn about the frame's centre, then scale the turned bounds to fit and centre them.
        mMatrix.setTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
        mMatrix.postRotate(mAngle);
        RectF bounds = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        mMatrix.mapRect(bounds);
        float scale = Math.min(getWidth() / bounds.width(), getHeight() / bounds.height());
        mMatrix.postScale(scale, scale);
        mMatrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        canvas.drawBitmap(bitmap, mMatrix, mPaint);
    }
}
