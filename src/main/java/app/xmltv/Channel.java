/*
 * Holds one XMLTV channel's id and its display names in the order added; getDisplayNames returns
 * the live list itself.
 */
package app.xmltv;

import java.util.ArrayList;

public class Channel {

    private ArrayList displayNames = new ArrayList();
    private String id;

    Channel(String id) { this.id=id; }

    public void addDisplayName(String name) {
        displayNames.add(name);
    }

    public ArrayList getDisplayNames() {
        return displayNames;
    }

    public String getId() { return id; }

    @Override
    public String toString() {
        return id;
    }

}
