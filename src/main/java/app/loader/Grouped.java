/*
 * Anything that exposes the names of the groups it belongs to.
 */
package app.loader;

public interface Grouped {
    String[] getGroups();
}
