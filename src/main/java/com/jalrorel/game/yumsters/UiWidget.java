/*
 * Base for form widgets: a vertical LinearLayout tagged with the widget holds an optional label at
 * index 0 followed by one content view. setAlignment turns alignment bits into Android gravity for
 * the TextView children, and notifyChanged reports to the parent form's menu once a container has
 * set parent.
 */
package com.jalrorel.game.yumsters;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Vector;

public abstract class UiWidget {
    protected LinearLayout layout = new LinearLayout(AppCtrl.context);
    protected TextView label = new TextView(AppCtrl.context);
    protected int alignment = 0;
    protected int gravity = 0;
    protected DialogForm parent;

    /**
     * The layout fills the parent's width and stacks from the top; its tag lets WidgetContainer
     * map the layout back to this widget, and alignment 0 stores gravity 0.
     */
    protected UiWidget() {
        new Vector();
        this.parent = null;
        this.layout.setTag(this);
        this.layout.setOrientation(1);
        this.layout.setGravity(48);
        this.layout.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
        this.label.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        this.setAlignment(this.alignment);
    }

    public final void notifyChanged() {
        if (this.parent != null && this.parent.menu != null) {
            this.parent.menu.onWidgetChanged(this);
        }
    }

    /**
     * The low two bits pick horizontal gravity (1 left, 2 right, 3 centre) and the bits under mask
     * 48 vertical gravity (16 top, 32 bottom, 48 centre). Example: alignment 17 gives 3 | 48 = 51,
     * left and top. Views added later keep their own gravity until this runs again.
     */
    public final void setAlignment(int alignment) {
        this.alignment = alignment;
        this.gravity = 0;
        if ((alignment & 3) == 1) {
            this.gravity |= 3;
        } else if ((alignment & 3) == 2) {
            this.gravity |= 5;
        } else if ((alignment & 3) == 3) {
            this.gravity |= 1;
        }
        if ((alignment & 48) == 16) {
            this.gravity |= 48;
        } else if ((alignment & 48) == 32) {
            this.gravity |= 80;
        } else if ((alignment & 48) == 48) {
            this.gravity |= 16;
        }
        int n = this.layout.getChildCount();
        int i = 0;
        while (i < n) {
            View view = this.layout.getChildAt(i);
            if (view != null && view instanceof TextView) {
                ((TextView)view).setGravity(this.gravity);
            }
            ++i;
        }
    }

    protected final void setContent(View view) {
        // the content view follows the label when the label is shown
        int n = this.layout.getChildAt(0) == this.label ? 1 : 0;
        // One view after the label counts as the current content: the same view is kept as it is,
        // another is removed before the new one goes in.
        if (this.layout.getChildCount() == n + 1) {
            if (this.layout.getChildAt(n) == view) {
                return;
            }
            this.layout.removeViewAt(n);
        }
        this.layout.addView(view, n);
    }

    /**
     * Not allowed once the parent is an AlertForm. null removes the label view and any text puts
     * it back at index 0; the TextView stores the text either way.
     */
    public final void setLabel(String text) {
        if (this.parent != null && this.parent instanceof AlertForm) {
            throw new IllegalStateException();
        }
        this.label.setText(text);
        if (text == null && this.layout.getChildAt(0) == this.label) {
            this.layout.removeViewAt(0);
            return;
        }
        if (text != null && this.layout.getChildAt(0) != this.label) {
            this.layout.addView(this.label, 0);
        }
    }
}
