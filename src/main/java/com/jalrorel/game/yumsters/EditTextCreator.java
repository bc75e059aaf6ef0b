/*
 * Builds the EditText for a TextFieldWidget and stores it in the widget's editText field; it is
 * run on the UI thread.
 */
package com.jalrorel.game.yumsters;

import android.widget.EditText;

/**
 * Runs on the UI thread: creates the text field's EditText, which the field waits for.
 */
final class EditTextCreator implements Runnable {
    private final TextFieldWidget owner;

    EditTextCreator(TextFieldWidget owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.editText = new EditText(AppCtrl.context);
    }
}
