/*
 * Shows a label and text through an Android TextView, which is made from AppCtrl.context when the
 * object is built. Only style 0 is reachable from outside. Styles 1 and 2 are accepted the same
 * way, and any other style throws. setText updates the view and then reports the change.
 */
package com.jalrorel.game.yumsters;

import android.widget.TextView;

public final class TextLabel extends UiWidget {
    protected TextView textView = new TextView(AppCtrl.context);

    public TextLabel(String text, String content) {
        this(text, content, 0);
    }

    private TextLabel(String text, String content, int style) {
        VectorFont.ensureReady();
        if (style == 0 || style == 1 || style == 2) {
            setLabel(text);
            setText(content);
            setContent(textView);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final void setText(String content) {
        textView.setText(content);
        notifyChanged();
    }

}
