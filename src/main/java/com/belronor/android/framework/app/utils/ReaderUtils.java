package com.belronor.android.framework.app.utils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Text for screen readers: compass points and unit abbreviations spelled out. */
public final class ReaderUtils {
    private static final Map<String, String> CARDINALS = new LinkedHashMap<>();
    private static final Map<String, String> UNITS = new LinkedHashMap<>();
    /**
     * \b on both sides leaves a point inside a word untouched, such as the N of "North".
     */
    private static final Pattern CARDINAL = Pattern.compile("\\b(NNE|ENE|ESE|SSE|SSW|WSW|WNW|NNW|NE|SE|SW|NW|N|E|S|W)\\b");
    /**
     * The lookbehind skips units inside words yet still matches "10km". km/h comes before km, or
     * "km/h" would match as km.
     */
    private static final Pattern UNIT = Pattern.compile("(?<![A-Za-z])(km/h|kph|km|mi|cm|mm)\\b");

    static {
        String[] names = {"north", "north northeast", "northeast", "east northeast", "east", "east southeast",
                "southeast", "south southeast", "south", "south southwest", "southwest", "west southwest", "west",
                "west northwest", "northwest", "north northwest"};
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        for (int i = 0; i < points.length; i++) {
            CARDINALS.put(points[i], names[i]);
        }
        UNITS.put("km/h", "kilometers per hour");
        UNITS.put("kph", "kilometers per hour");
        UNITS.put("km", "kilometers");
        UNITS.put("mi", "miles");
        UNITS.put("cm", "centimeters");
        UNITS.put("mm", "millimeters");
    }

    private ReaderUtils() {
    }

    /** "10 km NNE of Town" gives "10 km north northeast of Town". */
    public static String fixCardinalDir(String text) {
        return replace(CARDINAL, CARDINALS, text);
    }

    /** "10 km NNE of Town" gives "10 kilometers NNE of Town". */
    public static String fixUnits(String text) {
        return replace(UNIT, UNITS, text);
    }

    /** A wind or motion text such as "NE 12 mph" or "45° 12 mph": compass points and degrees spelled out. */
    public static String fixWindDir(String text) {
        // "45° 12 mph" reads "45 degrees 12 mph".
        return fixCardinalDir(text).replace("°", " degrees");
    }

    private static String replace(Pattern pattern, Map<String, String> words, String text) {
        if (text == null) {
            // Null in gives null out.
            return null;
        }
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // Every match is a key of the map, so get never gives null; quoteReplacement keeps $
            // and \ literal.
            m.appendReplacement(sb, Matcher.quoteReplacement(words.get(m.group(1))));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
