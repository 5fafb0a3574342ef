package app.util;

import java.util.Locale;

public class StringUtils {
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static final String[] EMPTY_ARRAY = EMPTY_STRING_ARRAY;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Lower case, runs of white space as one space, no space at the ends.
     */
    public static String clean(String s) {
        return s.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }
}
