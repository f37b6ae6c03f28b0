/*
 * Holds one static helper that builds and shows a Toast; the private constructor blocks instances.
 */
package com.quavotec.cooperTest.util;

import android.content.Context;
import android.widget.Toast;

public class Dlg {
    private Dlg() {
    }

    public static void toast(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }
}
