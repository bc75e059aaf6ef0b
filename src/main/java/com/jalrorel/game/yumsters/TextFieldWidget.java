/*
 * A labelled text field widget: the EditText is created on the UI thread, then length limit, input
 * type and enabled state are derived from inputMode. The field, or a row holding it and a browse
 * button, becomes the widget's content. Text written through the constructor or setText must fit
 * maxLength, and the same limit filters typed input. Text changes and browse clicks both go to the
 * one TextFieldListener.
 */
package com.jalrorel.game.yumsters;

import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Vector;

public final class TextFieldWidget extends UiWidget {
    protected volatile EditText editText = null;
    protected Button browseButton = null;
    protected int maxLength = 0;
    protected int inputMode = 0;
    protected TextFieldListener watcher = new TextFieldListener(this);

    public TextFieldWidget(String label, String text, int maxLength, int inputMode) {
        // maxLength must be at least 1 and a non-null initial text must fit; null text is allowed.
        if (maxLength < 1 || text != null && text.length() > maxLength) {
            throw new IllegalArgumentException();
        }
        // initUi runs first because the following calls use editText; buildContent comes last
        // because it reads maxLength and inputMode.
        this.initUi();
        this.setLabel(label);
        this.editText.setText(text);
        this.editText.addTextChangedListener(this.watcher);
        this.maxLength = maxLength;
        this.inputMode = inputMode;
        this.buildContent();
    }

    private void buildContent() {
        View content = this.editText;
        Vector vector = new Vector();
        vector.addElement(new InputFilter.LengthFilter(this.maxLength));
        int inputType = 1;
        // The low 16 bits choose the mode, which picks an Android InputType: 0 or any unknown mode
        // plain text (1), 1 email text (33), 2 signed number (4098), 5 signed decimal number
        // (12290); the higher bits are flags.
        switch (this.inputMode & 65535) {
            case 0: {
                break;
            }
            case 1: {
                inputType = 33;
                break;
            }
            case 2: {
                inputType = 4098;
                break;
            }
            case 3: {
                // Mode 3 puts the field in a horizontal row, weighted to fill, with a browse
                // button after it; the button is created once and its clicks go to the watcher.
                LinearLayout linearLayout = new LinearLayout(AppCtrl.context);
                content = linearLayout;
                linearLayout.setOrientation(0);
                linearLayout.addView(this.editText, new LinearLayout.LayoutParams(-2, -2, 1.0f));
                if (this.browseButton == null) {
                    this.browseButton = new Button(AppCtrl.context);
                    this.browseButton.setText(" . . . ");
                    this.browseButton.setOnClickListener(this.watcher);
                }
                linearLayout.addView(this.browseButton, new LinearLayout.LayoutParams(-2, -2));
                inputType = 3 | 16;
                break;
            }
            case 4: {
                inputType = inputType | 16;
                break;
            }
            case 5: {
                inputType = 12290;
                break;
            }
        }
        // Flag 65536 adds the password variation, 131072 disables the field, 1048576 adds word
        // capitalisation and 2097152 sentence capitalisation. Example: inputMode 65537 gives 33 |
        // 128 = 161.
        if ((this.inputMode & 65536) != 0) {
            inputType |= 128;
        }
        boolean enabled = (this.inputMode & 131072) == 0;
        if ((this.inputMode & 1048576) != 0) {
            inputType |= 8192;
        }
        if ((this.inputMode & 2097152) != 0) {
            inputType |= 16384;
        }
        // Copies the collected filters into the array setFilters needs; only the length filter is
        // collected.
        InputFilter[] inputFilters = new InputFilter[vector.size()];
        int i = 0;
        while (i < inputFilters.length) {
            inputFilters[i] = (InputFilter)vector.elementAt(i);
            ++i;
        }
        this.editText.setFilters(inputFilters);
        this.editText.setEnabled(enabled);
        this.editText.setInputType(inputType);
        this.setContent(content);
    }

    /**
     * Blocks the calling thread, polling every 20 ms, until editText is set; the field is
     * volatile, so the write made on the UI thread is seen here.
     */
    private final void initUi() {
        // the edit text is created on the UI thread; wait until it exists
        AppCtrl.context.runOnUiThread(new EditTextCreator(this));
        while (this.editText == null) {
            SystemClock.sleep(20L);
        }
    }

    /**
     * Same length rule as the constructor; null is accepted.
     */
    public final void setText(String text) {
        if (text != null && text.length() > this.maxLength) {
            throw new IllegalArgumentException();
        }
        this.editText.setText(text);
    }

    public final String getText() {
        return this.editText.getText().toString();
    }
}
