/*
 * Hands out sequential int ids, starting at 0, from one static counter.
 */
package com.quavotec.cooperTest.util;

public class Loaders {
    private static int mId = 0;

    public static int genId(){
        return mId++;
    }
    private Loaders() {
    }
}
