/*
 * Base for a drawable layer of a remote screen that owns a bitmap buffer and a lazily created
 * cursor drawable; subclasses supply drawing, hit-testing and update sending. Width and height are
 * copied from the view once at construction, so later view resizes are not reflected here.
 */
package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.ImageView;

import java.io.IOException;

abstract class RemoteCanvasLayer {

    int width;
    int height;

    RemoteConnection connection;
    RemoteCanvas view;
    CursorDrawable cursor;
    Bitmap buffer;
    Canvas bufferCanvas;

    boolean dirty;
    int[]   pixels;

    RemoteCanvasLayer(RemoteConnection connection, RemoteCanvas view) {
        this.connection = connection;
        this.view       = view;
        this.width      = view.getWidth();
        this.height     = view.getHeight();
    }

    abstract void sendUpdate(boolean resetPosition) throws IOException;
    abstract void setPosition(int x, int y);
    abstract int  pixelAt(int x, int y);
    abstract boolean hitTest(int x, int y, int width, int height);
    abstract void copyRegion(int x, int y, int width, int height);
    abstract void clearLayer();
    abstract void drawLayer(Rect clip, Rect screen, Paint paint);
    abstract void fillRect(int x, int y, int width, int height, Paint paint);

    abstract CursorDrawable createCursor();

    void release() {
        if (buffer != null) buffer.recycle();
        bufferCanvas = null;
        pixels = null;
    }

    /**
     * Synchronized on the layer, so it does not interleave with other synchronized calls on the
     * same object.
     */
    synchronized void markClean() {
        dirty = false;
    }

    /**
     * Moves the cursor drawable to the view's cursor position when the cursor is shown.
     */
    final void updateCursor() {
        // Nothing happens while the cursor is hidden; otherwise the cursor is created on first
        // use, recentered, and the view redrawn.
        if (view.pan.isCursorVisible()) {
            if (cursor == null) {
                cursor = createCursor();
            }
            cursor.centerAt(view.cursorX, view.cursorY);
            view.invalidate();
        }
    }

    /**
     * Shows the cursor drawable on the given image view, creating it if needed.
     */
    void showOn(ImageView target) {

        // Shares the same lazily created cursor as updateCursor, so both calls act on one
        // drawable.
        if (cursor == null) {
            cursor = createCursor();
        }

        target.setImageDrawable(cursor);
        target.invalidate();
    }
}
