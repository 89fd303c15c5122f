/*
 * Declares an empty abstract class with no members, fields or behavior for subclasses.
 */
package com.weather.mapsdk

public abstract class TWCMapViewApiModelOutline {
}
