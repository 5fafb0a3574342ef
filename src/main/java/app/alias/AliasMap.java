/*
 * Maps channel names to long values in three hash maps, filled only through the inner AliasWriter,
 * whose getMap returns the enclosing map. Keys are normalized on write and on lookup; fuzzy keys
 * also have channel suffixes stripped. A lookup tries the primary map with the normalized name,
 * then with suffixes stripped, then the secondary map. findByChannel tries the tvg id as a simple
 * alias first, then the tvg name and the channel name as full aliases.
 */
package app.alias;

import app.names.ChannelNameCleaner;
import app.util.StringUtils;
import epg.ChannelInfo;

import java.util.HashMap;
import java.util.Map;

public class AliasMap implements AliasLookup {

    final Map simpleAliases = new HashMap();
    private final Map exactAliases = new HashMap();
    private final Map fuzzyAliases = new HashMap();

    private AliasMap() { }

    public static AliasWriter createWriter() { return new AliasMap().new AliasWriter(); }

    /**
     * Returns null for a null name, or when no step finds the key.
     */
    private static Long lookup(String name, Map first, Map second) {
        if(name==null) return null;
        String clean=normalize(name);
        Long lookup=(Long) first.get(clean);
        if(lookup==null) {
            clean = ChannelNameCleaner.stripChannelSuffixes(clean);
            lookup=(Long) first.get(clean);
            if(lookup==null && second!=null)
                lookup=(Long) second.get(clean);
        }
        return lookup;
    }

    /**
     * Writers and lookups both call this, so keys compare in one form: after cleaning, underscores
     * and hyphens become spaces and the ends are trimmed.
     */
    static String normalize(String name) {
        return StringUtils.clean(name).replace('_', ' ').replace('-', ' ').trim();
    }

    public Long findAlias(String name) {
        return lookup(name, exactAliases, fuzzyAliases);
    }

    public Long findSimpleAlias(String name) {
        return lookup(name, simpleAliases, null);
    }

    /**
     * The channel must not be null; its null fields simply yield null from lookup.
     */
    public Long findByChannel(ChannelInfo channel) {
        Long lookup=findSimpleAlias(channel.getTvgId());
        if(lookup==null) {
            lookup=findAlias(channel.getTvgName());
            if(lookup==null) lookup=findAlias(channel.getName());
        }
        return lookup;
    }

    public class AliasWriter {
        public AliasMap getMap() { return AliasMap.this; }
        /**
         * The value is stored under the normalized name and under its stripped form; repeating a
         * name overwrites both entries.
         */
        public void putAlias(String name, long value) {
            if(name!=null) {
                name = normalize(name);
                exactAliases.put(name, Long.valueOf(value));
                name = ChannelNameCleaner.stripChannelSuffixes(name);
                fuzzyAliases.put(name, Long.valueOf(value));
            }
        }
        public void putSimpleAlias(String name, long value) {
            if(name!=null)
                simpleAliases.put(normalize(name), Long.valueOf(value));
        }
    }

}
