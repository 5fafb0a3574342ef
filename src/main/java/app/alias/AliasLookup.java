/*
 * Interface with no methods; Aliases casts it to AliasMap to look names up.
 */
package app.alias;

public interface AliasLookup {}
