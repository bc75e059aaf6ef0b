/*
 * A dialog form whose widgets are the child layouts of contentColumn, each mapped back to its
 * widget through the layout's tag, so the column's child order is the widget order. Adding sets
 * the widget's parent to this form, and removing clears it.
 */
package com.jalrorel.game.yumsters;

public final class WidgetContainer extends DialogForm {
    public WidgetContainer(String title) {
        this(title, null);
    }

    private WidgetContainer(String title, UiWidget[] widgets) {
        this.setTitle(title);
        if (widgets != null) {
            for (int i = 0; i < widgets.length; ++i) {
                addWidget(widgets[i]);
            }
        }
    }

    /**
     * index may equal the count to append; a null widget throws NullPointerException and one
     * already in this form IllegalStateException.
     */
    private void insertWidget(int index, UiWidget widget) {
        if (widget == null) {
            throw new NullPointerException();
        }
        if (index < 0 || index > this.widgetCount()) {
            throw new IndexOutOfBoundsException();
        }
        if (this.containsWidget(widget)) {
            throw new IllegalStateException();
        }
        widget.parent = this;
        this.contentColumn.addView(widget.layout, index);
    }

    private UiWidget getWidgetAt(int index) {
        if (index < 0 || index >= this.widgetCount()) {
            throw new IndexOutOfBoundsException();
        }
        return (UiWidget)this.contentColumn.getChildAt(index).getTag();
    }

    private boolean containsWidget(UiWidget widget) {
        int n = this.widgetCount();
        for (int i = 0; i < n; ++i) {
            if (this.contentColumn.getChildAt(i).getTag() != widget) continue;
            return true;
        }
        return false;
    }

    private int widgetCount() {
        return this.contentColumn.getChildCount();
    }

    /**
     * Returns the new widget's index, the old count: adding to a form with two widgets gives 2.
     */
    public final int addWidget(UiWidget widget) {
        this.insertWidget(this.widgetCount(), widget);
        return this.widgetCount() - 1;
    }

    public final void removeWidgetAt(int index) {
        if (index < 0 || index >= this.widgetCount()) {
            throw new IndexOutOfBoundsException();
        }
        UiWidget widget = this.getWidgetAt(index);
        // parent is cleared only if it still points to this form.
        if (widget.parent == this) {
            widget.parent = null;
        }
        this.contentColumn.removeView(widget.layout);
    }

    /**
     * notifyChanged on the widgets reads this menu.
     */
    public final void setListener(MenuModel menuModel) {
        this.menu = menuModel;
    }
}
