package app.names;

public class ChannelNameCleaner {
    // Unified list of potential separators between the main title and additional info
    private static final char[] SEPARATORS = {
            '/'
    };

    /**
     * Checked in order against the end of the name; each is matched with its leading space, so
     * only a whole trailing word is removed.
     */
    private static final String[] SUFFIXES = {
            " tv", " тв", // TV
            " hd",
            " channel", " канал" // Channel
    };

    /**
     * Lowercase suffix matching in stripChannelSuffixes depends on the caller; this method does
     * not change letter case.
     */
    public static String normalizeName(String name) {
        // 1. Remove content within parentheses and square brackets.
        // Example: "BBC ONE (BBC ONE HD)" -> "BBC ONE "
        String result = name.replaceAll("\\(.*?\\)", " ");
        result = result.replaceAll("\\[.*?\\]", " ");

        // 2. Cut off everything after a separator to keep the main channel name (e.g. "TV2 / ТВ2").
        for (char separator : SEPARATORS) {
            int index = result.indexOf(separator);
            // A separator at index 0 is not cut, so the name does not become empty.
            if (index > 0) {
                result = result.substring(0, index);
            }
        }

        // 3. Replace 'ё' with 'е' for consistency, and convert hyphens, dots, at signs,
        // apostrophes and quotes to spaces (e.g. "Full-HD" becomes "Full HD").
        result = result.replace('ё', 'е')
                .replaceAll("[-.@'\"]", " ");

        // 4. Compress multiple consecutive spaces into a single space and trim edges for cleanliness.
        result = result.replaceAll("\\s+", " ").trim();

        return result;
    }

    /**
     * Strips repeatedly, so "news hd tv" becomes "news"; a name equal to a bare suffix without the
     * space is kept.
     */
    public static String stripChannelSuffixes(String name) {
        for (int suffixIndex = 0; suffixIndex < SUFFIXES.length; suffixIndex++) {
            if (name.endsWith(SUFFIXES[suffixIndex])) {
                return stripChannelSuffixes(
                        name.substring(0, name.length() - SUFFIXES[suffixIndex].length()));
            }
        }
        return name;
    }
}
