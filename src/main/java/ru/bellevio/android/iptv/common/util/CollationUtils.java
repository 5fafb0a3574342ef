/*
 * Turns a string into a hex-encoded collation key for sorting. Letters and digits are kept, and
 * each run of other characters becomes a single space before the next word. The key comes from a
 * primary-strength collator for the default locale, so differences of case and accents do not
 * change order. The collators are rebuilt under a lock only when the default locale changes.
 */
package ru.bellevio.android.iptv.common.util;

import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.Locale;

import app.hex.HexCodec;

public class CollationUtils
{
    private static final Object LOCK = new Object();
    private static Locale cachedLocale;
    private static RuleBasedCollator primaryCollator;
    private static RuleBasedCollator secondaryCollator;

    /**
     * Can be used concurrently even against changing locale:
     */
    public static String toSortKey(String source)
    {
        RuleBasedCollator collator;
        synchronized (LOCK)
        {
            Locale locale = Locale.getDefault();

            // cachedLocale starts null, so the first call always builds the collators.
            if (!locale.equals(cachedLocale))
            {
                cachedLocale = locale;
                primaryCollator = (RuleBasedCollator) Collator.getInstance(locale);

                // cache collator for reuse:
                primaryCollator.setStrength(RuleBasedCollator.PRIMARY);
                primaryCollator.setDecomposition(RuleBasedCollator.CANONICAL_DECOMPOSITION);
                secondaryCollator = (RuleBasedCollator) Collator.getInstance(locale);
                secondaryCollator.setStrength(RuleBasedCollator.SECONDARY);
            }
            // The collator is picked under the lock, and the key is computed after the lock is
            // released.
            collator = primaryCollator;
        }

        // remove everything except letters numbers and spaces
        char[] filtered = new char[source.length() + 1];

        int length = 0;

        // condense adjacent spaces.
        // filters every none (letter digit space)
        boolean needsSpace = true;
        // A space goes before every word, including the first, so "  Rock & Roll!" becomes " Rock
        // Roll". That is why the buffer is one char longer than the source.
        for (int i = 0; i < source.length(); ++i)
        {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c))
            {
                if (needsSpace)
                {
                    // only place spaces in the string if there are characters
                    // in between
                    filtered[length++] = ' ';
                    needsSpace = false;
                }
                filtered[length++] = c;
            }
            else
            {
                needsSpace = true;
            }
        }
        // The collation key's bytes are returned as hex text produced by HexCodec.
        return HexCodec.encode(collator.getCollationKey(new String(filtered, 0, length)).toByteArray(), true);
    }
}
