/*
 * The surface callbacks size the offscreen bitmap and mark the view running. Each paintCanvas
 * resets the bitmap's Graphics, lets the canvas draw into it and posts the bitmap to the surface.
 * One lock orders resizing, painting and screenshots, so a copy is never taken while a paint is in
 * progress.
 */
package com.jalrorel.game.yumsters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceHolder;

/**
 * Keeps the screen in one offscreen bitmap that persists between frames, since the game repaints
 * only what changed. paintCanvas paints the canvas into it and copies it to the surface, when there
 * is one.
 */
public class GameView extends GameSurface {
    private final Object lock = new Object();
    private final Paint blit = new Paint();
    private Bitmap screen;
    private Graphics graphics;

    public GameView(Context context) {
        super(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.requestFocus();
    }

    /**
     * running is set last, so AppCtrl never sees a running view without its size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            // A surface of the same size keeps its bitmap, and with it the last frame; a new size
            // starts from a blank bitmap and a new Graphics.
            if (screen == null || screen.getWidth() != w || screen.getHeight() != h) {
                screen = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                graphics = new Graphics(new Canvas(screen), w, h);
            }
            running = true;
            post();
        }
    }

    @Override
    public void paintCanvas(GameCanvas canvas) {
        synchronized (lock) {
            // Nothing is painted before the first surfaceChanged has created the bitmap.
            if (canvas == null || graphics == null) {
                return;
            }
            graphics.reset();
            canvas.paint(graphics);
            post();
        }
    }

    private void post() {
        // lockCanvas gives null when there is no surface; the frame is then kept only in the
        // bitmap.
        Canvas target = holder.lockCanvas();
        if (target != null) {
            try {
                target.drawBitmap(screen, offsetX, offsetY, blit);
            } finally {
                holder.unlockCanvasAndPost(target);
            }
        }
    }

    /**
     * A copy of the current frame.
     */
    public Bitmap getScreenBitmap() {
        synchronized (lock) {
            return screen == null ? null : screen.copy(Bitmap.Config.ARGB_8888, false);
        }
    }
}
