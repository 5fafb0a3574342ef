/*
 * User-agent text preference whose Reset value is the current user agent from AppSettings.
 */
package ru.bellevio.android.iptv.common.dialog;

import android.content.Context;
import android.util.AttributeSet;

import ru.bellevio.android.iptv.common.util.AppSettings;

public class UserAgentPreference extends EditTextWithResetPreference {
    public UserAgentPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String readDefaultValue(final Context context, final AttributeSet attrs) {
        return AppSettings.get(context).getUserAgent();
    }
}
