/*
 * Text preference dialog with a neutral Reset button that puts back a default text. The default is
 * read once in the constructor through readDefaultValue, which subclasses may override. By default
 * it is the XML android:defaultValue attribute.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import free.load.dimon.tv.R;

public class EditTextWithResetPreference extends EditTextPreference {

    private String defaultText;

    public EditTextWithResetPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // readDefaultValue runs inside the constructor, so a subclass override runs before that
        // subclass's own fields are set.
        defaultText = readDefaultValue(context, attrs);
        setDefaultValue(defaultText);
    }

    protected String readDefaultValue(final Context context, final AttributeSet attrs) {
        String defaultValue = attrs.getAttributeValue(
                "http://schemas.android.com/apk/res/android", "defaultValue");

        // A missing attribute gives "", so Reset then clears the text.
        if (defaultValue == null)
            return "";
        else
            return defaultValue;
    }

    static void resetToDefault(EditTextWithResetPreference preference) {
        // setText stores the value as the preference's current text.
        preference.setText(preference.defaultText);
    }

    @Override
     protected void onPrepareDialogBuilder(final AlertDialog.Builder builder) {
        // Pressing Reset also closes the dialog, because AlertDialog buttons close it.
        builder.setNeutralButton(R.string.button_reset, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resetToDefault(EditTextWithResetPreference.this);
            }
        });
    }
}
