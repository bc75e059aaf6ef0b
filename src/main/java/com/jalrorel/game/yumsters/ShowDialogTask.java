/*
 * Shows a DialogForm's dialog on the UI thread, building it on first use and reusing it
 * afterwards, then releases the waiting form.
 */
package com.jalrorel.game.yumsters;

import android.app.Dialog;
import android.view.ViewGroup;

/**
 * Runs on the UI thread: builds the form's dialog when it has none, and shows it. The form waits
 * until waiting is cleared.
 */
final class ShowDialogTask implements Runnable {
    private final DialogForm form;

    ShowDialogTask(DialogForm form) {
        this.form = form;
    }

    @Override
    public void run() {
        try {
            if (form.dialog == null) {
                // Built once per form; later shows reuse form.dialog.
                Dialog dialog = new Dialog(AppCtrl.context);
                // the root still sits in the dialog of an earlier show
                if (form.root.getParent() != null) {
                    ((ViewGroup) form.root.getParent()).removeView(form.root);
                }
                // A view can have only one parent, so setContentView would throw if the root were
                // still attached.
                dialog.setContentView(form.root);
                dialog.setTitle(form.title);
                // The back key does not close it.
                dialog.setCancelable(false);
                form.dialog = dialog;
            }
            form.dialog.show();
        } finally {
            // Cleared in finally, so the form stops waiting even if building or showing throws.
            form.waiting = false;
        }
    }
}
