package com.weather.mapsdk.utils;

import com.weather.pangea.geography.GeoPoint;

/**
 * Immutable latitude/longitude pair; equality and hashing compare the exact bit patterns of both
 * doubles.
 */
public final class WLatLng {
    /**
     * Shared instance returned by empty(); it is indistinguishable by equals from a real point at
     * 0,0.
     */
    private static final WLatLng EMPTY = new WLatLng(0.0d, 0.0d);
    public final double latitude;
    public final double longitude;

    public WLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the coordinates once, so later changes to the GeoPoint are not seen here.
     */
    public WLatLng(GeoPoint point) {
        this.latitude = point.getLatitude();
        this.longitude = point.getLongitude();
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public static WLatLng empty() {
        return EMPTY;
    }

    /**
     * Shifts by whole 360-degree turns based on the truncated value: 200 gives 200 - 1*360 = -160,
     * and -200 gives -200 + 360 = 160.
     */
    static double normalizeLng(double lng) {
        // Integer arithmetic on the truncated longitude
        return lng - (int) lng / 180 * 360;
    }

    public int hashCode() {
        long latitudeBits = Double.doubleToLongBits(this.latitude);
        long longitudeBits = Double.doubleToLongBits(this.longitude);
        // Combines both coordinates the same way as equals, so equal points share a hash.
        return ((((int) ((latitudeBits >>> 32) ^ latitudeBits)) + 31) * 31) + ((int) ((longitudeBits >>> 32) ^ longitudeBits));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof WLatLng)) {
            return false;
        }
        WLatLng that = (WLatLng) obj;
        // Bitwise comparison makes NaN equal to NaN and tells 0.0 apart from -0.0, unlike ==.
        if (Double.doubleToLongBits(this.latitude) == Double.doubleToLongBits(that.latitude) && Double.doubleToLongBits(this.longitude) == Double.doubleToLongBits(that.longitude)) {
            return true;
        }
        return false;
    }

    public String toString() {
        return "latLng: (" + this.latitude + "," + this.longitude + ")";
    }
}
