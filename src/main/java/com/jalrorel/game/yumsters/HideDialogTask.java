/*
 * Dismisses the form's dialog on the UI thread. The finally clears the field even when dismiss
 * throws, so the waiting form is always released.
 */
package com.jalrorel.game.yumsters;

/**
 * Runs on the UI thread: dismisses the form's dialog. The form waits until dialog is null.
 */
final class HideDialogTask implements Runnable {
    private final DialogForm form;

    HideDialogTask(DialogForm form) {
        this.form = form;
    }

    @Override
    public void run() {
        try {
            if (form.dialog != null) {
                form.dialog.dismiss();
            }
        } finally {
            form.dialog = null;
        }
    }
}
