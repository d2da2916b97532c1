/*
 * A two-level map keyed by row, then column, where each row is an insertion-ordered LinkedHashMap
 * created on its first put. get returns null when either the row or the column is missing, and put
 * returns the previous value or null.
 */
package app.collections;

import java.util.LinkedHashMap;
import java.util.Map;

public class TwoKeyMap {
    Map table = new LinkedHashMap();

    public Object get(Object row, Object column) {
        Map rowMap = (Map) this.table.get(row);
        if (rowMap == null) {
            return null;
        }
        return rowMap.get(column);
    }

    public Object put(Object row, Object column, Object value) {
        Object oldValue;
        Map rowMap = (Map) this.table.get(row);
        if (rowMap == null) {
            rowMap = new LinkedHashMap();
            this.table.put(row, rowMap);
            oldValue = null;
        } else {
            oldValue = rowMap.get(column);
        }
        rowMap.put(column, value);
        return oldValue;
    }
}
