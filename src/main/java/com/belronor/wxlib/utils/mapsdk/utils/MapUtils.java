/*
 * Static helpers for raw Maps: appending to a per-key list that is created on first use, and
 * reading a value with a default.
 */
package com.belronor.wxlib.utils.mapsdk.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class MapUtils {

    public static List putList(Map map, String key, Object obj) {
        List list= (List) map.get(key);
        if (list==null) {
            list= new ArrayList();
            map.put(key, list);
        }
        list.add(obj);
        return list;
    }

    public static Object get(Map map, Object key, Object oDef) {
        // containsKey decides, so a key mapped to null returns null rather than oDef; a null map
        // returns oDef.
        return map!=null && map.containsKey(key) ? map.get(key) : oDef;
    }
}
