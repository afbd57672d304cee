// Stand-in for the Play Store billing service, which can't be had here: nothing is paid for and nothing can be bought.
package com.android.vending.billing;

import java.util.HashSet;
import java.util.Set;

public final class BillingServiceStandIn {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final Set<String> sOwned = new HashSet<String>();

    private BillingServiceStandIn() {
    }

    /** For tests only: marks a product as owned (or not). */
    public static synchronized void setOwned(String sku, boolean owned) {
        if (owned) {
            sOwned.add(sku);
        } else {
            sOwned.remove(sku);
        }
    }

    public static synchronized boolean isOwned(String sku) {
        return sOwned.contains(sku);
    }

    /** There is no store to pay in, so every purchase ends as cancelled. */
    public static int purchase(String sku) {
        return RESULT_USER_CANCELED;
    }
}
