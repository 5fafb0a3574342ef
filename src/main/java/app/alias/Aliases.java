/*
 * Answers whether a name or uri has an alias; AliasBuilder fills a new AliasMap with every value
 * set to DEFAULT_VALUE, and build wraps that map.
 */
package app.alias;

public class Aliases {

    public static final int DEFAULT_INT = 0;
    private static final Long DEFAULT_VALUE = Long.valueOf(DEFAULT_INT);

    private final AliasLookup lookup;

    public Aliases(AliasLookup aliasMap) {
        lookup = aliasMap;
    }

    public boolean hasAlias(String name) {
        // The lookup must be an AliasMap, since it is cast here.
        return name!=null && ((AliasMap) lookup).findAlias(name)!=null;
    }

    public boolean hasSimpleAlias(String uri) {
        return uri!=null && ((AliasMap) lookup).findSimpleAlias(uri)!=null;
    }

    public static final class AliasBuilder {
        private final AliasMap.AliasWriter writer = AliasMap.createWriter();

        /**
         * Only presence matters, so every stored value is the default 0.
         */
        public void addAlias(String name) { writer.putAlias(name, DEFAULT_VALUE); }
        public void addSimpleAlias(String uri) { writer.putSimpleAlias(uri, DEFAULT_VALUE); }

        public Aliases build() {
            return new Aliases(writer.getMap());
        }
    }

}
