// Stand-in for the Play billing inventory: with no store, it holds no purchase.
package com.quavotec.cooperTest.util.google_play_billing;

public class Inventory {

    public Purchase getPurchase(String sku) {
        return null;
    }
}
