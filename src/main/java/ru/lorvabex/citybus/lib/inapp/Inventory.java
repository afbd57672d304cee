/*
 * Holds the owned purchases keyed by sku. IabHelper fills the package-visible map, so a sku that
 * was not in the queried list reads as not owned.
 */
package ru.lorvabex.citybus.lib.inapp;

import java.util.HashMap;
import java.util.Map;

/**
 * Покупки пользователя, полученные от магазина
 */
public class Inventory {
    final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchases.containsKey(sku);
    }

    /**
     * @return описание товара или null, если магазин его не дал; магазин-заглушка
     *         (BillingServiceStandIn) описаний и цен не даёт
     */
    public SkuDetails getSkuDetails(String sku) {
        return null;
    }
}
