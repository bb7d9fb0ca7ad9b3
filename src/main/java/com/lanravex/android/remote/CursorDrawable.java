package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.DrawableContainer;

class CursorDrawable extends DrawableContainer {
    // ARGB paints for rendering the cursor.
    static final Paint layerPaint  = new Paint();
    static final Paint cursorPaint = new Paint();
    static final Paint borderPaint;
    static final Paint shadowPaint;

    static {
        cursorPaint.setColor(0xffffffff);
        borderPaint = new Paint();
        borderPaint.setColor(0xFF000000);
        shadowPaint = new Paint();
        shadowPaint.setARGB(100, 0xe0, 0xe0, 0xe0);
    }

    // Layer whose buffer is drawn beneath the cursor.
    RemoteCanvasLayer layer;

    // Current cursor bounds.
    Rect bounds;

    // Copy of the cursor bounds from the last draw.
    Rect savedBounds;

    // intrinsic size
    int height;
    int width;

    CursorDrawable(RemoteCanvasLayer layer, int height, int width) {
        this.layer = layer;
        this.height = height;
        this.width = width;
        bounds = new Rect();
        savedBounds = new Rect();
    }

    /**
     * Draws the layer buffer and, when the cursor is shown, the cursor at the view's cursor position.
     *
     * @param c           Canvas to be drawn upon.
     * @param xScroll     x position at which the layer buffer is drawn.
     * @param yScroll     y position at which the layer buffer is drawn.
     */
    void drawAt(Canvas c, int xScroll, int yScroll) {

        // The layer buffer is drawn before the cursor so the cursor stays on top.
        c.drawBitmap(layer.buffer, xScroll, yScroll, layerPaint);

        if (layer.view.pan.isCursorVisible()) {
            centerAt(layer.view.cursorX, layer.view.cursorY);
            savedBounds.set(bounds);
            // clipRect returns false when the resulting clip is empty, so a cursor wholly off the
            // canvas is not drawn. The clip is left on the canvas afterwards.
            if (c.clipRect(bounds)) {

                drawCursorImage(c);
            }
        }
    }

    // Draw the mouse cursor on the canvas.
    void drawCursorImage(Canvas c) {
        Bitmap cursorImage = layer.view.cursorSource.cursorBitmap;
        // The bitmap is placed at the box's top-left at its own size. It is not scaled to the
        // 24x24 box.
        c.drawBitmap(cursorImage, bounds.left, bounds.top, null);
    }

    // Centers the 24x24 cursor bounds on the given point.
    void centerAt(int x, int y) {
        // A point at x=100 gives left 88 and right 112, so the box spans 24 pixels centred on it.
        bounds.left = x - 12;
        bounds.top = y - 12;
        bounds.right = bounds.left + 24;
        bounds.bottom = bounds.top + 24;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getOpacity() {
        // Reported opaque whatever the cursor bitmap holds.
        return PixelFormat.OPAQUE;
    }

    @Override
    public boolean isStateful() {
        return false;
    }
}
