package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public abstract class TimedPreference
{
    protected final SharedPreferences prefs;

    public TimedPreference(Context context)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean matchesValue(String id)
    {
        return id != null && id.equals(this.prefs.getString(getValueKey(), null));
    }

    protected abstract long getPeriodMillis();

    protected abstract String getTimestampKey();

    protected abstract String getValueKey();

    /**
     * The timestamp key holds an expiry time, as written by setExpiryFromNow; touch expires it at
     * once, in the same millisecond too. Nothing is ever expired without a stored value.
     */
    public boolean isExpired()
    {
        return hasValue() && System.currentTimeMillis() >= this.prefs.getLong(getTimestampKey(), 0);
    }

    public boolean hasValue()
    {
        return this.prefs.getString(getValueKey(), null) != null;
    }

    public void touch()
    {
        long now = System.currentTimeMillis();
        this.prefs.edit().putLong(getTimestampKey(), now).apply();
    }

    public void setValue(Context context, String value)
    {
        this.prefs.edit().putString(getValueKey(), value).apply();
    }

    public void setExpiryFromNow()
    {
        long expiry = System.currentTimeMillis() + getPeriodMillis();
        this.prefs.edit().putLong(getTimestampKey(), expiry).apply();
    }
}
