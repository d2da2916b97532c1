/*
 * Defines the contract that the resource filters share: each takes a FilterRequest, which wraps a
 * raw list of resources and optional search text, and returns a new list. FilterType gives each
 * filter category a fixed integer code, and fromValue maps a code back to its constant.
 */
package com.pelvaro.client.Receiver.repository.filters;

import java.util.List;

public interface IResourceFilter
{
    List filter(final FilterRequest p0);
    
    public static class FilterRequest
    {
        /**
         * Assigned by reference in the constructor, not copied; filters read it and build their
         * results in separate lists.
         */
        private final List resources;
        /**
         * Starts as null. SearchResourceFilter calls isEmpty on it, so it must be set before that
         * filter runs.
         */
        private String searchText;
        
        public FilterRequest(final List<?> list) {
            this.searchText = null;
            this.resources = list;
        }
        
        public List getResources() {
            return this.resources;
        }
        
        public String getSearchText() {
            return this.searchText;
        }
        
        public void setSearchText(final String searchText) {
            this.searchText = searchText;
        }
    }
    
    public enum FilterType
    {
        APPLICATION(0), 
        DESKTOP(1), 
        DOCUMENT(2), 
        SESSION(3), 
        FAVORITE(4), 
        ENABLED(5), 
        ICA_RESOURCE(6), 
        ALL(7), 
        SEARCH(8);
        
        private int _value;
        
        FilterType(final int value) {
            this._value = value;
        }
        
        /**
         * Scans the constants in order, so 8 gives SEARCH; a code with no constant, such as 9 or
         * -1, returns null.
         */
        public static FilterType fromValue(final int n) {
            final FilterType[] values = values();
            for (int length = values.length, i = 0; i < length; ++i) {
                final FilterType filterType = values[i];
                if (filterType.getValue() == n) {
                    return filterType;
                }
            }
            return null;
        }
        
        public int getValue() {
            return this._value;
        }
    }
}
