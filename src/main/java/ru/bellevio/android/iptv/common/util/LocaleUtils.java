/*
 * Turns locale codes such as "pt_BR" into names for display and applies the language chosen in
 * preferences to a Context. Names come first from the paired resource arrays special_locale_codes
 * and special_locale_names. Otherwise the locale's own language and country names are used,
 * written in that locale and capitalized. The preference "language" holding "default" means no
 * override.
 */
package ru.bellevio.android.iptv.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

import free.load.dimon.tv.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import app.util.StringUtils;

public class LocaleUtils
{
    /**
     * codes and names are paired by index. An unlisted "de_AT" becomes "Deutsch (Österreich)", and
     * a code that parses to no locale, such as "" or "__", throws IllegalArgumentException.
     */
    private static String lookupName(String locale, String[] codes, String[] names)
    {
        for (int i = 0; i < codes.length; i++)
        {
            if (codes[i].equals(locale))
            {
                return names[i];
            }
        }

        Locale loc = parseLocale(locale);
        if (loc == null)
            throw new IllegalArgumentException("Unknown locale " + locale);

        StringBuilder builder = new StringBuilder();
        appendCapitalized(builder, loc.getDisplayLanguage(loc));

        String country = loc.getDisplayCountry(loc);
        if (!StringUtils.isEmpty(country))
        {
            builder.append(" (");
            appendCapitalized(builder, country);
            builder.append(')');
        }

        return builder.toString();
    }

    public static String[] getLocaleNames(Context context, CharSequence[] foundLocales)
    {
        Resources resources = context.getResources();
        String[] specialCodes = resources.getStringArray(R.array.special_locale_codes);
        String[] specialNames = resources.getStringArray(R.array.special_locale_names);

        ArrayList<String> result = new ArrayList<>(foundLocales.length);
        for (int i = 0; i < foundLocales.length; i++)
        {
            result.add(lookupName(foundLocales[i].toString(), specialCodes, specialNames));
        }

        return result.toArray(new String[result.size()]);
    }

    public static Locale getPreferredLocale(Context context)
    {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);

        String languageCode = sharedPreferences.getString("language", "default");
        if ("default".equals(languageCode))
            return null;

        return parseLocale(languageCode);
    }

    /**
     * Splits on '_': "pt_BR" gives language pt and country BR, and "fr" gives a language-only
     * locale. Tokens after the second are ignored, and a code with no tokens gives null.
     */
    private static Locale parseLocale(String languageCode)
    {
        StringTokenizer st = new StringTokenizer(languageCode, "_");
        if (st.hasMoreTokens())
        {
            String language = st.nextToken();
            if (st.hasMoreTokens())
            {
                String country = st.nextToken();
                return new Locale(language, country);
            }
            else
            {
                return new Locale(language);
            }
        }

        return null;
    }

    private static void appendCapitalized(StringBuilder builder, String value)
    {
        if (value.length() == 0)
            return;

        builder.append(Character.toUpperCase(value.charAt(0)));
        builder.append(value.substring(1));
    }

    /**
     * Does nothing when no language is chosen. Otherwise it also changes the JVM default locale
     * and copies globalConfig, leaving the caller's object as it is. On API 24 or later it returns
     * a new configuration context; before that it updates the existing resources and returns the
     * same context.
     */
    public static Context applyLocale(Context context, Configuration globalConfig)
    {
        Locale locale = LocaleUtils.getPreferredLocale(context);

        if (locale != null)
        {
            Locale.setDefault(locale);
            Configuration config = new Configuration(globalConfig);
            int sdk = Build.VERSION.SDK_INT;
            config.setLocale(locale);
            if (sdk >= 24)
            {
                return context.createConfigurationContext(config);
            }
            else
            {
                Resources resources = context.getResources();
                resources.updateConfiguration(config, resources.getDisplayMetrics());
            }
        }

        return context;
    }
}
