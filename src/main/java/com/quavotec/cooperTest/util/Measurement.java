/*
 * Converts km/h to miles per hour and metres to feet using fixed factors.
 */
package com.quavotec.cooperTest.util;

public class Measurement {
    private Measurement(){}

    public static double kmphToMph(double kmph){
        // One mile is 1609.344 m, so 100 km/h gives about 62.14 mph.
        return kmph * 1000.0 / 1609.344;
    }

    public static double metersToFeet(double m){
        return m / 0.3048;
    }

    public static final String UNIT_FEET_SYMBOL = "f";
    public static final String UNIT_METERS_SYMBOL = "m";
}
