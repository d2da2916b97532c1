/*
 * Holds a name-to-LDFeature map of evaluated features, which add creates on first use. Lookups
 * return null or false when nothing is stored. add and getFeatureList copy each map key into the
 * feature's name, so a feature's name matches its key. compare checks two instances for structural
 * equality using the three-way codes of compareObject.
 */
package com.pelvaro.Receiver.featureflag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class LDFeaturesEval extends GsonClass {
    private HashMap<String, LDFeature> items;

    public HashMap<String, LDFeature> getItems() {
        return items;
    }

    /**
     * The order follows HashMap iteration and is unspecified; the list holds the stored feature
     * objects themselves.
     */
    public List<LDFeature> getFeatureList() {
        List<LDFeature> features = new ArrayList<>();
        if (items != null) {
            for (String name : items.keySet()) {
                LDFeature feature = items.get(name);
                feature.setName(name);
                features.add(feature);
            }
        }
        return features;
    }

    public int getCount() {
        int iCount = 0;
        if (items != null) {
            iCount = items.size();
        }
        return iCount;
    }

    /**
     * An existing entry with the same name is replaced.
     */
    public void add(String name, LDFeature value) {
        if (items == null) {
            items = new HashMap<>();
        }
        value.setName(name);
        items.put(name, value);
    }

    boolean hasFeature(String name) {
        boolean bExists = false;

        if (items != null) {
            LDFeature feature = items.get(name);
            if (feature != null) {
                bExists = true;
            }
        }

        return bExists;
    }

    LDFeature getFeature(String name) {
        LDFeature feature = null;

        if (items != null) {
            feature = items.get(name);
        }

        return feature;
    }

    public Object getFeatureValue(String name) {
        LDFeature feature = getFeature(name);
        Object value = null;

        if (feature != null) {
            value = feature.getValue();
        }

        return value;
    }

    // -1: both non-null, 0: both null, 1: only one is null
    private static int compareObject(Object o1, Object o2) {
        if ((o1 != null) && (o2 != null)) {
            return -1;
        } else if ((o1 == null) && (o2 == null)) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * The result is only ever 0 or 1. Two null instances, or two whose item maps are both null,
     * give 0, and one null instance gives 1. With both maps present, a different size, a key
     * missing from f2 or a pair of items failing equals gives 1. If a key maps to null in both
     * maps, 0 is returned at once, without checking the remaining keys.
     */
    public static int compare(LDFeaturesEval f1, LDFeaturesEval f2) {
        int nRet = compareObject(f1, f2);

        if (nRet == -1) {

            HashMap<String, LDFeature> f1items = f1.getItems();
            HashMap<String, LDFeature> f2items = f2.getItems();

            if ((nRet = compareObject(f1items, f2items)) == -1) {
                if (f1items.size() != f2items.size()) {
                    return 1;
                }

                Set<String> keys = f1items.keySet();
                for (String key : keys) {
                    if (f2items.containsKey(key) == false) {
                        return 1;
                    }

                    LDFeature f1items_n = f1items.get(key);
                    LDFeature f2items_n = f2items.get(key);

                    if ((nRet = compareObject(f1items_n, f2items_n)) == -1) {
                        if (f1items_n.equals(f2items_n) == false) {
                            return 1;
                        }
                    } else {
                        return nRet;
                    }
                }
                return 0;
            }
        }
        return nRet;
    }

    /**
     * Requires items to exist; unlike the other methods, this one does not check items for null.
     */
    public void remove(String _clientkey) {
        items.remove(_clientkey);
    }

    /**
     * Writes one "name : value" line per feature, in map iteration order.
     */
    public String print() {
        StringBuilder builder = new StringBuilder();
        List<LDFeature> features = getFeatureList();
        for (LDFeature feature : features) {
            builder.append(feature.getName()).append(" : ").append(feature.getValue()).append("\n");
        }
        return builder.toString();
    }
}
