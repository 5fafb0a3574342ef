/*
 * Reaches the platform NumberPicker's internal text field, which has no public id, and gives it
 * the app's own numberpicker_input id so app code can find it.
 */
package ru.bellevio.android.iptv.common.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import free.load.dimon.tv.R;

/**
 * The system's number picker, whose text field is found under the app's id numberpicker_input.
 */
public class NumberPicker extends android.widget.NumberPicker {
    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        nameInput();
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        nameInput();
    }

    private void nameInput() {
        // The platform id is looked up by name at run time; if no view is found, nothing changes.
        View input = findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
        if (input != null) input.setId(R.id.numberpicker_input);
    }
}
