/*
 * Turns XMLTV timestamps into epoch milliseconds, caching results by string in an LRU cache of
 * 10000 entries. Strings longer than 14 characters are parsed with the zone offset pattern; others
 * use the default time zone. A parse error is wrapped in ParseFailure to pass through the cache's
 * load and unwrapped in parseTime.
 */
package app.xmltv;

import app.tv.core.util.LruCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class DateParser {

    /**
     * SimpleDateFormat keeps state, so one instance must not be shared across threads.
     */
    private final SimpleDateFormat fullFormat=new SimpleDateFormat("yyyyMMddHHmmss Z"),
            shortFormat=new SimpleDateFormat("yyyyMMddHHmmss");

    private static class ParseFailure extends RuntimeException {
        ParseFailure(ParseException cause) { super(cause); }
    }
    private final LruCache cache=new LruCache(10000) {
        @Override
        protected Object load(Object key) {
            String s=(String) key;
            try {
                return Long.valueOf((s.length()>14? fullFormat: shortFormat).parse(s).getTime());
            } catch(ParseException e) { throw new ParseFailure(e); }
        }
    };

    public long parseTime(String time) throws ParseException {
        try {
            return ((Long) cache.get(time)).longValue();
        } catch(ParseFailure e) { throw (ParseException) e.getCause(); }
    }

}
