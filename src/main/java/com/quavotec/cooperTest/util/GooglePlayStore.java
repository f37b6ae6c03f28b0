/*
 * Holds store product identifiers and builds a license key string by decrypting a stored char
 * array. The password is the app's signature digest from Settings.getSignature, encoded in base
 * 36.
 */
package com.quavotec.cooperTest.util;

import android.content.Context;

public class GooglePlayStore {
    public static final String SKU_PREMIUM = "premium";
    public static final String SKU_NO_ADS = "fullnoads_001";
    private GooglePlayStore() {}

    private static final char[] ENCRYPTED_LICENSE_KEY = {
            'E','N','C','R','Y','P','T','E','D','_','L','I','C','E','N','S','E','_','K','E','Y'
    };

    /**
     * Passes null as the second decrypt argument, where Settings passes the signature bytes. The
     * result depends on the signing certificate of the installed package.
     */
    public static String getPublicLicenseKey(Context context){
        final byte[] signature = Settings.getSignature(context);
        char[] pwd = SimpleWeakEncryption.Base36.toBase36(signature).toCharArray();
        final String result = SimpleWeakEncryption.decrypt(pwd,null, new String(ENCRYPTED_LICENSE_KEY));
        return result;
    }
}
