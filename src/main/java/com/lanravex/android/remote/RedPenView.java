/*
 * Lets the user draw freehand red-pen strokes over an image by turning touch events into smoothed
 * paths. handleTouch builds the in-progress stroke in path, and finishPath paints it into an
 * offscreen bitmap through canvas; onDraw shows that bitmap and then any unfinished path on top.
 * The bitmap and canvas are created in onSizeChanged, so strokes and clearing need a size first.
 * setConfig and setWidth derive paint width and color from a PenConfig, and the locked flag
 * disables both touch handling and drawing.
 */
package com.lanravex.android.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import org.apache.log4j.Logger;

public class RedPenView extends AppCompatImageView {
    private static final Logger log = Logger.getLogger(RedPenView.class);

    PenConfig penConfig;
    Paint strokePaint, fillPaint, eraserPaint;
    Paint bitmapPaint;
    Path path;
    Bitmap bitmap;
    Canvas canvas;
    /**
     * Previous touch point; it serves as the quad control point for the next segment and as the
     * end point when a stroke finishes.
     */
    float lastX;
    float lastY;

    int viewWidth, viewHeight;
    boolean locked;
    boolean drawing;
    Context context;

    public static class PenConfig {
        int penType;
        int width;
        int color;
        /**
         * Only the value 1 has an effect: setConfig then clears the drawing bitmap.
         */
        int erase;

        @Override
        public String toString() {
            return String.format("[%s] penType:%d width:%d color:%d erase:%d",
                    PenConfig.class.getSimpleName(),
                    penType, width, color, erase);
        }
    }

    public RedPenView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initialize();

    }

    private void initialize() {
        eraserPaint = new Paint();
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        penConfig = new PenConfig();
        penConfig.penType = 1;
        penConfig.width = 20;
        // setConfig reads the low byte as red, so 0xFF yields pure red (255, 0, 0).
        penConfig.color = 0xFF;

        path = new Path();
        strokePaint =  new Paint(Paint.FILTER_BITMAP_FLAG);
        strokePaint.setColor(Color.RED);
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setFilterBitmap(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        fillPaint =  new Paint();
        fillPaint.setColor(Color.RED);
        fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);

        // erase is still 0 here, so setConfig does not reach clearCanvas before onSizeChanged has
        // created the canvas.
        setConfig(penConfig);
    }

    /**
     * Divides by the display density, e.g. 20 px at density 2.0 gives 10.
     */
    public static float pxToDp(Context context, double px) {
        double density = context.getResources().getDisplayMetrics().density;
        return (float) (px / density );
    }

    private void startPath(float x, float y) {
        path.moveTo(x, y);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Uses the previous point as control point and ends at the midpoint between it and the new
     * point, which smooths the stroke; finishPath adds the last half-segment.
     */
    private void addQuadCurve(float x, float y) {
        path.quadTo(this.lastX, this.lastY,
                (x + this.lastX)/2, (y + this.lastY)/2);
    }

    private void finishPath() {
        // Extends the path from the last midpoint to the last touch point, then commits it into
        // the bitmap.
        path.lineTo(this.lastX, this.lastY);
        canvas.drawPath(path, strokePaint);

        // Empties the path. onDraw then draws only the bitmap, which now holds the stroke, until
        // the next stroke starts.
        path.reset();
    }

    /**
     * Clears the drawing bitmap.
     */
    public void clearCanvas() {
        // The CLEAR transfer mode makes every covered pixel fully transparent rather than painting
        // a color.
        canvas.drawRect(0, 0, viewWidth, viewHeight, eraserPaint);
        invalidate();
    }

    /**
     * Handles a touch event; drawing stops when the child size is negative or exceeds the parent size.
     */
    public boolean handleTouch(MotionEvent event, float parentWidth, float parentHeight,
                        float childWidth, float childHeight) {

        if (locked) return false;

        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN :
                // A stroke starts only when both child dimensions lie between 0 and the parent
                // size; otherwise drawing stays false and later MOVE and UP events are ignored.
                if (childWidth < 0 || parentWidth < childWidth ||
                        childHeight < 0 || parentHeight < childHeight)
                {
                    drawing = false;
                    return false;
                }

                drawing = true;

                if (penConfig.penType == 1) {
                    startPath(x, y);
                }
                // The last point is recorded for every pen type, while only type 1 starts the
                // path.
                this.lastX = x;
                this.lastY = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!drawing) {
                    return false;
                }

                // cancel draw if move in undrawable area.
                if ((childWidth < 0) || parentWidth < childWidth) {
                    drawing = false;
                    // Rewrites the caller's event into an UP pinned to the last valid x before
                    // committing the stroke.
                    event.setAction(MotionEvent.ACTION_UP);
                    event.setLocation(this.lastX, event.getY());
                    finishPath();
                }
                else if ((childHeight < 0) || parentHeight < childHeight) {
                    drawing = false;
                    event.setAction(MotionEvent.ACTION_UP);
                    event.setLocation(event.getX(), this.lastY);
                    finishPath();
                }
                else {
                    addQuadCurve(x, y);
                    this.lastX = x;
                    this.lastY = y;
                }
                break;

            case MotionEvent.ACTION_UP :
                if (!drawing) {
                    return false;
                }

                // Only type 1 commits a stroke; types 2 to 5 do nothing here, and any other type
                // returns true without invalidating.
                switch(penConfig.penType) {
                    case 1:
                        finishPath();
                        break;

                    case 2:
                    case 3:
                        break;

                    case 4:
                        RectF rect = new RectF(this.lastX, this.lastY, x, y);
                        break;

                    case 5:
                        break;

                    default :
                        return true;
                }
                break;
        }
        invalidate();

        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        if (locked) return;

        log.debug("onDraw");

        // The committed bitmap is drawn first so the unfinished path appears on top of it.
        c.drawBitmap(bitmap, 0, 0, bitmapPaint);
        c.drawPath( path, strokePaint );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
        if(bitmap != null) {
            bitmap.recycle();
        }

        // Replaces the bitmap at the new size, so earlier strokes are lost on every size change.
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    public void setConfig(PenConfig penConfig) {
        log.debug("setConfig " + penConfig.toString());
        this.penConfig = penConfig;

        // Width goes through pxToDp, so the same config gives a thinner stroke value on denser
        // screens.
        strokePaint.setStrokeWidth(pxToDp(context, penConfig.width));
        fillPaint.setStrokeWidth(strokePaint.getStrokeWidth());
        // Red is the low byte, green the next and blue the one above, e.g. 0x102030 gives r 0x30,
        // g 0x20, b 0x10; Color.rgb makes the result fully opaque.
        int r = (penConfig.color & 0xFF);
        int g = (penConfig.color >> 8) & 0xFF;
        int b = (penConfig.color >> 16) & 0xFF;
        strokePaint.setColor(Color.rgb(r, g, b));
        fillPaint.setColor(Color.rgb(r, g, b));

        // clear canvas
        if (penConfig.erase == 1) {
            clearCanvas();
        }
    }

    public void setWidth(float width) {
        // Scales the factor by 20, e.g. 1.5 becomes width 30, which setConfig then divides by
        // density.
        penConfig.width = (int)(width * 20);
        setConfig(penConfig);
    }
}
