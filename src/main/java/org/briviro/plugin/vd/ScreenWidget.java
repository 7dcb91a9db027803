/*
 * Keeps its own copy of the device frame, which show fills on the game thread and onDraw reads on
 * the UI thread, each holding the bitmap's lock. onSizeChanged fits the frame into the view as a
 * centred rectangle; onDraw scales the copy into that rectangle, and onTouchEvent maps touches
 * back through the same rectangle into frame coordinates for Display.
 */
package org.briviro.plugin.vd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.lcdui.Display;

/**
 * Draws the last flushed MIDP frame scaled to fit and centred, and turns touches into pointer
 * events in MIDP coordinates.
 */
public class ScreenWidget extends View {

    private final Bitmap bitmap;
    private final Canvas canvas;
    private final Paint copy = new Paint();
    private final Rect area = new Rect();

    public ScreenWidget(Context context, int width, int height) {
        super(context);
        setBackgroundColor(Color.BLACK);
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // SRC replaces pixels instead of blending, so transparent parts of a new frame clear the
        // old image rather than letting it show through.
        copy.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Copies a frame (on the caller's thread, the game's) and asks for a redraw.
     */
    public void show(Bitmap frame) {
        synchronized (bitmap) {
            canvas.drawBitmap(frame, 0, 0, copy);
        }
        postInvalidate();
    }

    /**
     * The frame shown last.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The smaller ratio keeps the aspect: a 240x320 frame in a 480x800 view gives scale 2,
        // 480x640, area (0, 80, 480, 720).
        float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
        int sw = (int) (bitmap.getWidth() * scale), sh = (int) (bitmap.getHeight() * scale);
        area.set((w - sw) / 2, (h - sh) / 2, (w + sw) / 2, (h + sh) / 2);
    }

    @Override
    protected void onDraw(Canvas c) {
        synchronized (bitmap) {
            c.drawBitmap(bitmap, null, area, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Inverse of the area mapping: in that view y 400 becomes (400 - 80) * 320 / 640 = 160;
        // touches in the black bars land outside the frame.
        int x = (int) ((event.getX() - area.left) * bitmap.getWidth() / area.width());
        int y = (int) ((event.getY() - area.top) * bitmap.getHeight() / area.height());
        // Other actions fall through, yet true still keeps the gesture's later events coming.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            Display.instance.pointerPressed(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            Display.instance.pointerDragged(x, y);
            break;
        case MotionEvent.ACTION_UP:
            Display.instance.pointerReleased(x, y);
            break;
        }
        return true;
    }
}
