package com.zenrirex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view that draws its bitmap cropped to a circle. Be careful, it uses extra memory for the
 * rounded copy of the image.
 */
public class RoundImageView extends AppCompatImageView {
    private boolean imageRounded;

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // we have to set scaletype to fit_center, so we can have our image fit in the imageView
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // we have to set scaletype to fit_center, so we can have our image fit in the imageView
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Scales the bitmap so its shorter side equals squareWidth, then centres it and clips it to a
     * circle. Example: a 200x100 source with squareWidth 50 is scaled to 100x50 and drawn 25px
     * left of the square.
     */
    public static Bitmap createRoundBitmap(Bitmap mBitmap, int squareWidth) {
        // check whether the image is wider or taller, and scale it so the shorter side fills the square
        int originalWidth;
        int originalHeight;
        if (mBitmap.getWidth() < mBitmap.getHeight()) {
            originalWidth = squareWidth;
            originalHeight = (int) ((float) squareWidth / ((float) mBitmap.getWidth() / mBitmap.getHeight()));
        }
        else {
            originalWidth = (int) ((float) squareWidth / ((float) mBitmap.getHeight() / mBitmap.getWidth()));
            originalHeight = squareWidth;
        }

        // scale the bitmap unless it already has the wanted size
        mBitmap = mBitmap.getWidth() != squareWidth || mBitmap.getHeight() != squareWidth ? Bitmap
            .createScaledBitmap(mBitmap, originalWidth, originalHeight, false) : mBitmap;

        // ARGB_8888 keeps the alpha that the circular mask needs.
        Bitmap mNewImage = Bitmap.createBitmap(squareWidth, squareWidth, Bitmap.Config.ARGB_8888);

        // now lets create the mask to apply to the image
        Canvas mCanvas = new Canvas(mNewImage);
        Paint mPaint = new Paint();

        // smooth the edges of the circle and the scaled image
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);

        // make background black
        mPaint.setColor(Color.BLACK);

        // draw a circle on the canvas, so we can use it as a mask
        mCanvas.drawCircle(squareWidth / 2, squareWidth / 2, squareWidth / 2, mPaint);
        Rect source = new Rect(0, 0, originalWidth, originalHeight);
        int widthDiff = (squareWidth - originalWidth) / 2;
        int heightDiff = (squareWidth - originalHeight) / 2;

        // destination rect, centering the scaled image in the square
        Rect destination = new Rect(widthDiff, heightDiff, squareWidth - widthDiff, squareWidth - heightDiff);

        // src_in keeps the image only where the circle mask was drawn
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // draw the scaled image onto the masked canvas
        mCanvas.drawBitmap(mBitmap, source, destination, mPaint);

        return mNewImage;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!imageRounded) {
            Drawable drawable = getDrawable();
            int width = getWidth();
            if (width > 0 && drawable != null && drawable instanceof BitmapDrawable) {
                Bitmap mBitmap = ((BitmapDrawable) drawable).getBitmap();
                if (mBitmap != null) {
                    // A mutable ARGB copy, so the recycle below frees only the copy and never the
                    // drawable's own bitmap.
                    mBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

                    // make rounded and set
                    super.setImageBitmap(createRoundBitmap(mBitmap, width));

                    // Clean up bitmaps.
                    mBitmap.recycle();

                    // Don't process view again.
                    imageRounded = true;
                }
            }
        }

        super.onDraw(canvas);
    }
    @Override
    public void setImageBitmap(Bitmap mBitmap) {
        imageRounded = false;
        int width = getWidth();
        // With no width yet, the bitmap is set unrounded and onDraw rounds it later.
        if (width > 0 && mBitmap != null) {
            super.setImageBitmap(createRoundBitmap(mBitmap, getWidth()));
            imageRounded = true;
        }
        else {
            super.setImageBitmap(mBitmap);
        }
    }
    @Override
    public void setImageDrawable(Drawable drawable) {
        imageRounded = false;

        // Set given drawable.
        super.setImageDrawable(drawable);
    }
    @Override
    public void setImageResource(int resId) {
        imageRounded = false;

        // Set given resource.
        super.setImageResource(resId);
    }
    @Override
    public void setImageURI(Uri uri) {
        imageRounded = false;
        super.setImageURI(uri);
    }
}
