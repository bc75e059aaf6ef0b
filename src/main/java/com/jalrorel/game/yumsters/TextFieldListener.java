/*
 * Listens to one TextFieldWidget. Every finished edit calls the widget's notifyChanged, and a
 * press of its button starts a phone contact pick. The pick runs on a worker thread: it waits for
 * the picker's result, queries the number and posts the text back to the UI thread, which alone
 * may change the view.
 */
package com.jalrorel.game.yumsters;

import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Tells the field's form of every edit, and fills a phone number field from a contact picked
 * with its button.
 */
final class TextFieldListener implements TextWatcher, View.OnClickListener {
    private final TextFieldWidget owner;

    TextFieldListener(TextFieldWidget owner) {
        this.owner = owner;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs once per edit, after the text has changed, so the form sees the new value.
        owner.notifyChanged();
    }

    /**
     * The picker's answer is awaited off the UI thread, which delivers it.
     */
    @Override
    public void onClick(View view) {
        new Thread() {
            @Override
            public void run() {
                Intent data = AppCtrl.getActivityResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
                // No result, or no data in it, means nothing was picked; the field stays as it
                // was.
                if (data == null || data.getData() == null) {
                    return;
                }
                // Only the NUMBER column is requested, so it is column 0 below.
                Cursor cursor = AppCtrl.context.getContentResolver().query(data.getData(),
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                // A null cursor means the query could not run; the field is left alone.
                if (cursor == null) {
                    return;
                }
                try {
                    if (cursor.moveToFirst()) {
                        final String number = cursor.getString(0);
                        AppCtrl.context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A number longer than maxLength is dropped, not shortened; e.g. a
                                // field with maxLength 20 ignores a 25-character number.
                                if (number != null && number.length() <= owner.maxLength) {
                                    owner.setText(number);
                                }
                            }
                        });
                    }
                } finally {
                    // Closed in finally, even when reading the row throws.
                    cursor.close();
                }
            }
        }.start();
    }
}
