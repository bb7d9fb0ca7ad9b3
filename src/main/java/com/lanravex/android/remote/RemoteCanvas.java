package com.lanravex.android.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lanravex.android.asdoctor.R;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Shows the remote screen through its layer. A tap clicks the remote; a drag pans the window,
 * or, with the local pointer, moves the pointer (and the remote's with it) and a tap clicks
 * where it is.
 */
public class RemoteCanvas extends View {
    private static final Logger log = Logger.getLogger(RemoteCanvas.class);

    /** Where the local pointer's image comes from. */
    static class CursorSource {
        final Bitmap cursorBitmap;

        CursorSource(Bitmap cursorBitmap) {
            this.cursorBitmap = cursorBitmap;
        }
    }

    /** The gestures on the screen, by pointer mode. */
    class Pan extends GestureDetector.SimpleOnGestureListener {
        boolean cursorVisible;
        // where the pointer and the window stood when the finger went down
        int downCursorX, downCursorY, downOffsetX, downOffsetY;

        boolean isCursorVisible() {
            return cursorVisible;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            downCursorX = cursorX;
            downCursorY = cursorY;
            downOffsetX = layer.offsetX;
            downOffsetY = layer.offsetY;
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!cursorVisible) {
                cursorX = (int) e.getX();
                cursorY = (int) e.getY();
            }
            click();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            int dx = Math.round(e2.getX() - e1.getX());
            int dy = Math.round(e2.getY() - e1.getY());
            if (cursorVisible) {
                cursorX = Math.max(0, Math.min(getWidth() - 1, downCursorX + dx));
                cursorY = Math.max(0, Math.min(getHeight() - 1, downCursorY + dy));
                sendPointer(0);
                layer.updateCursor();
            } else {
                layer.setPosition(downOffsetX - dx, downOffsetY - dy);
            }
            return true;
        }
    }

    final Pan pan = new Pan();
    final CursorSource cursorSource;
    WindowLayer layer;
    int cursorX;
    int cursorY;

    private final GestureDetector gestures;

    public RemoteCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);
        cursorSource = new CursorSource(BitmapFactory.decodeResource(getResources(), R.drawable.cursor));
        gestures = new GestureDetector(context, pan);
        // each tap clicks on its own, however soon after the last: no double-tap handling
        gestures.setOnDoubleTapListener(null);
    }

    /** Makes the layer for the session (the view must be laid out) and puts the pointer in the middle. */
    RemoteCanvasLayer start(RemoteConnection connection, boolean localPointer) {
        layer = new WindowLayer(connection, this);
        cursorX = getWidth() / 2;
        cursorY = getHeight() / 2;
        setLocalPointer(localPointer);
        return layer;
    }

    void setLocalPointer(boolean localPointer) {
        pan.cursorVisible = localPointer;
        invalidate();
    }

    private void sendPointer(int buttons) {
        try {
            layer.connection.client.sendPointerEvent(layer.offsetX + cursorX, layer.offsetY + cursorY, buttons);
        } catch (IOException e) {
            log.warn("pointer: " + e.getMessage());
        }
    }

    private void click() {
        sendPointer(1);
        sendPointer(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return layer != null && gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (layer == null) {
            return;
        }
        synchronized (layer) {
            if (layer.cursor == null) {
                layer.cursor = layer.createCursor();
            }
            layer.cursor.drawAt(canvas, 0, 0);
        }
        layer.markClean();
    }
}
