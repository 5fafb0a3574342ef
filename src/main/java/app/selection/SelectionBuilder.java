/*
 * Accumulates query selection clauses joined by AND with their positional arguments, plus a sort
 * order, returning null instead of empty values to the query.
 */
package app.selection;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectionBuilder {

    private String selection = "";
    private final ArrayList selectionArgs = new ArrayList();

    private String sortOrder;

    /**
     * The column text is appended as given, so it must carry its own placeholder, e.g. "url=?".
     */
    public SelectionBuilder whereEquals(String column, String value) {
        appendClause(column);
        selectionArgs.add(value);
        return this;
    }

    /**
     * Only the arguments are added, so the clause text must already hold one placeholder per
     * params entry.
     */
    public SelectionBuilder whereIn(String column, String[] params) {
        appendClause(column);
        selectionArgs.addAll(Arrays.asList(params));
        return this;
    }

    public void appendClause(String clause) {
        if (StringUtils.isEmpty(selection)) {
            selection = clause;
        } else {
            selection += " AND " + clause;
        }
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public String getSelection() {
        return StringUtils.isEmpty(selection) ? null : selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs.isEmpty() ? null :
                (String[]) selectionArgs.toArray(new String[selectionArgs.size()]);
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }
}
