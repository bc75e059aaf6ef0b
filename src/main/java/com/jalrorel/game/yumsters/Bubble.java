/*
 * A floating text runs through three states: active once its owner sets active, then closing, then
 * off. update moves it up and advances its timer, and draw paints it through FontManager at its
 * anchor but skips frames in the dark blink phase. show resets the timer and the flags but leaves
 * active to the caller.
 */
package com.jalrorel.game.yumsters;

import java.util.Random;

/**
 * A floating text (score, combo). It rises while active, blinks while blinking, and closes
 * after its time is up.
 */
public final class Bubble {
    private static final Random random = new Random();
    private static final int SHOW_TIME = 1000;
    private static final int CLOSE_TIME = 400;

    public boolean active;
    public boolean closing;
    public boolean blinking;
    public int blinkCount;
    public int blinkTime;
    public int anchor;
    private int blinkInterval = 1;
    private String text;
    private int font;
    private int x;
    private int y;
    private int timer;

    public static int randomValue() {
        return random.nextInt();
    }

    public final void show(String text, int font, int x, int y) {
        this.text = text;
        this.font = font;
        this.x = x;
        this.y = y;
        timer = 0;
        closing = false;
        blinking = false;
    }

    public final void startBlink(int interval, int duration) {
        // An interval of zero or less becomes 1, since draw divides the timer by it.
        blinkInterval = interval > 0 ? interval : 1;
        blinkTime = duration;
        blinking = true;
    }

    /**
     * Moves up one pixel per 40 ms. A blinking bubble stays until blinkTime runs out, any other
     * one for SHOW_TIME; then it closes over CLOSE_TIME.
     */
    public final void update(int ms) {
        if (!active && !closing) {
            return;
        }
        timer += ms;
        // Each call drops its own remainder, so calls of under 40 ms move the text by nothing.
        y -= ms / 40;
        if (closing) {
            if (timer >= CLOSE_TIME) {
                closing = false;
            }
        } else if (blinking ? (blinkTime -= ms) <= 0 : timer >= SHOW_TIME) {
            blinking = false;
            active = false;
            closing = true;
            timer = 0;
        }
    }

    public final void draw(Graphics g) {
        if (!active && !closing || text == null) {
            return;
        }
        // While blinking, one phase out of blinkCount is left dark.
        if (blinking && blinkCount > 1 && timer / blinkInterval % blinkCount == 0) {
            return;
        }
        FontManager.drawText(g, font, text, x, y, anchor);
    }
}
