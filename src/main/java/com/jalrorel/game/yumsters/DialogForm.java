/*
 * Screen that shows its content in an Android Dialog. The constructor builds a vertical layout
 * with a scrolling content column above a row of buttons, and addItem adds one button per
 * MenuItem. show and hide pass dialog work to the UI thread through ShowDialogTask and
 * HideDialogTask and block the calling thread until the waiting flag or the dialog field changes.
 * All buttons share one ItemClickListener.
 */
package com.jalrorel.game.yumsters;

import android.app.Dialog;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public abstract class DialogForm extends Screen {
   /**
    * hideDialog polls this until it is null; volatile makes the change visible to the waiting
    * thread.
    */
   protected volatile Dialog dialog = null;
   protected LinearLayout root;
   protected LinearLayout buttonRow;
   protected LinearLayout contentColumn;
   protected ScrollView scroll;
   protected MenuModel menu = null;
   protected ItemClickListener clickHandler = null;
   /**
    * volatile because showDialog polls it from the calling thread.
    */
   volatile boolean waiting;

   public DialogForm() {
      this.waiting = true;
      this.scroll = new ScrollView(AppCtrl.context);
      this.root = new LinearLayout(AppCtrl.context);
      this.buttonRow = new LinearLayout(AppCtrl.context);
      this.contentColumn = new LinearLayout(AppCtrl.context);
      // Orientation 1 is vertical; the button row below uses 0, horizontal.
      this.contentColumn.setOrientation(1);
      this.scroll.addView(this.contentColumn);
      this.buttonRow.setOrientation(0);
      DisplayMetrics metrics = new DisplayMetrics();
      AppCtrl.context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
      // Example: a 700 px wide screen gives a margin of 100, so the root is at least 600 px wide
      // and 100 px shorter than the screen.
      int margin = metrics.widthPixels / 7;
      this.root.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
      this.root.setOrientation(1);
      this.root.setMinimumWidth(metrics.widthPixels - margin);
      this.root.setMinimumHeight(metrics.heightPixels - margin);
      // Weight 1 gives the scroll area the leftover height, which keeps the button row at the
      // bottom.
      this.root.addView(this.scroll, new LinearLayout.LayoutParams(-1, -2, 1.0F));
      this.root.addView(this.buttonRow, new LinearLayout.LayoutParams(-1, -2));
      this.clickHandler = new ItemClickListener(this, this);
   }

   // Shows the dialog on the UI thread and waits until the task clears the flag
   private final void showDialog() {
      this.waiting = true;
      AppCtrl.context.runOnUiThread(new ShowDialogTask(this));

      while(this.waiting) {
         SystemClock.sleep(20L);
      }

   }

   private final void hideDialog() {
      AppCtrl.context.runOnUiThread(new HideDialogTask(this));

      while(this.dialog != null) {
         SystemClock.sleep(20L);
      }

   }

   @Override
   protected final void show() {
      // Locking root makes show and hide exclusive, so a hide cannot start while a show is still
      // waiting.
      synchronized(this.root) {
         if(this.dialog == null || !this.dialog.isShowing()) {
            this.showDialog();
         }

      }
   }

   @Override
   public void addItem(MenuItem menuItem) {
      synchronized(this.buttonRow) {
         super.addItem(menuItem);
         Button button = new Button(AppCtrl.context);
         button.setTag(menuItem);
         // Uses the item's label if set, otherwise its text; the tag carries the item to the click
         // listener.
         button.setText(menuItem.label != null?menuItem.label:menuItem.text);
         button.setOnClickListener(this.clickHandler);
         int index = menuItem.position;
         // Example: with two buttons already present, position 5 becomes 2 (appended) and -1
         // becomes 0.
         if(index < 0) {
            index = 0;
         } else if(index > this.buttonRow.getChildCount()) {
            index = this.buttonRow.getChildCount();
         }

         this.buttonRow.addView(button, index, new LinearLayout.LayoutParams(-2, -2, 1.0F));
      }
   }

   @Override
   public final void setTitle(String title) {
      super.setTitle(title);

      try {
         // Before a dialog exists, only the stored title changes.
         if(this.dialog != null) {
            this.dialog.setTitle(title);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   protected final void hide() {
      synchronized(this.root) {
         if(this.dialog != null) {
            this.hideDialog();
         }

      }
   }
}
