package com.lanravex.android.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.IOException;

/**
 * A window on the remote screen as large as the view: the buffer holds the part of the remote
 * screen whose top left corner is (offsetX, offsetY), and setPosition moves it. Coordinates
 * given to its methods are the remote screen's.
 */
class WindowLayer extends RemoteCanvasLayer {

    int offsetX;
    int offsetY;
    boolean moved;

    WindowLayer(RemoteConnection connection, RemoteCanvas view) {
        super(connection, view);
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        clearLayer();
    }

    /**
     * Asks for the window's changes, or all of it where it moved; with resetPosition the window
     * goes back to the origin and all of it is asked for.
     */
    @Override
    void sendUpdate(boolean resetPosition) throws IOException {
        boolean all = resetPosition || moved;
        moved = false;
        if (resetPosition) {
            offsetX = 0;
            offsetY = 0;
            clearLayer();
        }
        connection.client.requestUpdate(!all, offsetX, offsetY, width, height);
    }

    /** Moves the window, kept on the remote screen; the next request asks for all of it. */
    @Override
    synchronized void setPosition(int x, int y) {
        RfbClient client = connection.client;
        int newX = Math.max(0, Math.min(x, client.framebufferWidth - width));
        int newY = Math.max(0, Math.min(y, client.framebufferHeight - height));
        if (newX != offsetX || newY != offsetY) {
            offsetX = newX;
            offsetY = newY;
            moved = true;
        }
    }

    @Override
    synchronized int pixelAt(int x, int y) {
        return hitTest(x, y, 1, 1) ? buffer.getPixel(x - offsetX, y - offsetY) : Color.BLACK;
    }

    /** Whether the rectangle meets the window. */
    @Override
    boolean hitTest(int x, int y, int width, int height) {
        return x < offsetX + this.width && x + width > offsetX && y < offsetY + this.height && y + height > offsetY;
    }

    /** Draws pixels (width by height, row after row) at x, y: what falls in the window. */
    @Override
    synchronized void copyRegion(int x, int y, int width, int height) {
        Rect clip = new Rect(x, y, x + width, y + height);
        if (!clip.intersect(offsetX, offsetY, offsetX + this.width, offsetY + this.height)) {
            return;
        }
        buffer.setPixels(pixels, (clip.top - y) * width + clip.left - x, width,
                clip.left - offsetX, clip.top - offsetY, clip.width(), clip.height());
        dirty = true;
    }

    @Override
    synchronized void clearLayer() {
        buffer.eraseColor(Color.BLACK);
        dirty = true;
    }

    /** Copies the clip rectangle of the window to the screen rectangle (a copy of the remote's). */
    @Override
    synchronized void drawLayer(Rect clip, Rect screen, Paint paint) {
        Bitmap source = Bitmap.createBitmap(buffer, clip.left - offsetX, clip.top - offsetY, clip.width(), clip.height());
        bufferCanvas.drawBitmap(source, screen.left - offsetX, screen.top - offsetY, paint);
        source.recycle();
        dirty = true;
    }

    @Override
    synchronized void fillRect(int x, int y, int width, int height, Paint paint) {
        bufferCanvas.drawRect(x - offsetX, y - offsetY, x - offsetX + width, y - offsetY + height, paint);
        dirty = true;
    }

    @Override
    CursorDrawable createCursor() {
        Bitmap image = view.cursorSource.cursorBitmap;
        return new CursorDrawable(this, image.getHeight(), image.getWidth());
    }
}
