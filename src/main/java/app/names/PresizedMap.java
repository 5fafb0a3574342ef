/*
 * A HashMap created with a given initial capacity.
 */
package app.names;

import java.util.HashMap;

public class PresizedMap extends HashMap {
    public PresizedMap(int capacity) {
        super(capacity);
    }
}
