/*
 * Static helpers that accept null for hashing, equality, string conversion and string ordering,
 * plus reading a SharedPreferences value with a default.
 */
package com.belronor.wxlib.utils.mapsdk.utils;

import android.content.SharedPreferences;

import java.util.Objects;

public abstract class ObjUtils  {
    public static int hashCode(Object obj) {
        return obj == null ? 0 : obj.hashCode();
    }

    public static boolean equals(Object obj0, Object obj1) {
        return Objects.equals(obj0, obj1);
    }

    /**
     * def is returned only when obj is null.
     */
    public static String toString(Object obj, String def) {
        return obj!=null ? obj.toString() : def;
    }

    public static int compareTo(String strA, String strB) {
        // Null sorts first; two nulls are equal.
        if (strA==null || strB==null) {
            return strA==strB ? 0 : strA==null ? -1 : 1;
        } else {
            return strA.compareTo(strB);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getPref(SharedPreferences pref, String key, T oDef) {
        try {
            // The cast to T is unchecked, so a stored value of another type is not caught here;
            // the ClassCastException appears where the caller uses the result.
            return pref.getAll().containsKey(key) ? (T) pref.getAll().get(key) : oDef;
        } catch (Exception ex) {
            return oDef;
        }
    }

}
