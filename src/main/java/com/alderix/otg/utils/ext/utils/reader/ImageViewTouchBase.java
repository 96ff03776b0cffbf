package com.alderix.otg.utils.ext.utils.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.widget.ImageView;

import com.alderix.otg.utils.ext.utils.reader.util.BitmapManager;

/**
 * An ImageView that shows its bitmap through two matrices: the base matrix fits the bitmap in the
 * view and centres it, and the supplementary matrix holds the user's zoom and pan on top of it. A
 * scale of 1 is therefore the fitted, centred bitmap.
 */
public class ImageViewTouchBase extends ImageView implements BitmapManager.Recyclable {
    private final Matrix mBaseMatrix = new Matrix();
    private final Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    private Bitmap mBitmap;
    private BitmapManager.Recycler mRecycler;

    public ImageViewTouchBase(Context context) {
        super(context);
        // Only the MATRIX scale type makes the view draw with the matrix given to setImageMatrix.
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setRecycler(BitmapManager.Recycler recycler) {
        mRecycler = recycler;
    }

    /**
     * Shows the bitmap fitted in the view. The bitmap shown before is handed to the recycler, if
     * one is set.
     *
     * @param resetSupp whether the zoom and pan are reset as well
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        final Bitmap old = mBitmap;
        mBitmap = bitmap;
        super.setImageBitmap(bitmap);

        // Before the first layout the view has no size; onLayout fits the bitmap then.
        if (getWidth() > 0) {
            setBaseMatrix();
        }
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setImageMatrix(getImageViewMatrix());

        // The old bitmap is recycled only after the view holds the new one, so it is never drawn
        // once recycled; the same bitmap set again is kept.
        if (old != null && old != bitmap && mRecycler != null) {
            mRecycler.recycle(old);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            setBaseMatrix();
            setImageMatrix(getImageViewMatrix());
        }
    }

    /**
     * Fit-center: the largest scale at which the whole bitmap is inside the view, centred.
     */
    private void setBaseMatrix() {
        mBaseMatrix.reset();
        if (mBitmap != null) {
            final float viewWidth = getWidth();
            final float viewHeight = getHeight();
            // Example: a 2000x1000 bitmap in a 1000x1000 view gets scale 0.5 and is moved down by
            // (1000 - 500) / 2 = 250.
            final float scale = Math.min(viewWidth / mBitmap.getWidth(), viewHeight / mBitmap.getHeight());
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((viewWidth - mBitmap.getWidth() * scale) / 2,
                    (viewHeight - mBitmap.getHeight() * scale) / 2);
        }
    }

    private Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        // The supplementary matrix is applied after the base one, so pan and zoom work in view
        // coordinates.
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    private float getValue(Matrix matrix, int whichValue) {
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * The bitmap's bounds in view coordinates, as it is shown now.
     */
    public RectF getImageRegion() {
        final RectF rect = new RectF();
        if (mBitmap != null) {
            rect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
            getImageViewMatrix().mapRect(rect);
        }
        return rect;
    }

    /**
     * The zoom relative to the fitted bitmap.
     */
    public float getScale() {
        // MSCALE_X is the zoom as long as the supplementary matrix holds only scale and
        // translation.
        return getValue(mSuppMatrix, Matrix.MSCALE_X);
    }

    /**
     * The scale at which the bitmap is as wide as the view.
     */
    public float getFitWidthScale() {
        // Before layout or without a bitmap this gives 1, the fitted size.
        if (mBitmap == null || getWidth() == 0) {
            return 1f;
        }
        return getWidth() / (mBitmap.getWidth() * getValue(mBaseMatrix, Matrix.MSCALE_X));
    }

    /**
     * The scale at which the bitmap is as high as the view.
     */
    public float getFitHeightScale() {
        if (mBitmap == null || getHeight() == 0) {
            return 1f;
        }
        // Example: a 2000x1000 bitmap fitted to a 1000x1000 view has base scale 0.5, so this is
        // 1000 / (1000 * 0.5) = 2, while the fit-width scale is 1.
        return getHeight() / (mBitmap.getHeight() * getValue(mBaseMatrix, Matrix.MSCALE_Y));
    }

    public void panBy(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Zooms to the given scale, keeping the point (centerX, centerY) of the view in place.
     */
    public void zoomTo(float scale, float centerX, float centerY) {
        // The step is relative to the current zoom: going from 2 to 3 multiplies by 1.5.
        final float deltaScale = scale / getScale();
        mSuppMatrix.postScale(deltaScale, deltaScale, centerX, centerY);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Drops the bitmap shown, handing it to the recycler, and resets the zoom and pan.
     */
    public void clear() {
        setImageBitmapResetBase(null, true);
    }
}
