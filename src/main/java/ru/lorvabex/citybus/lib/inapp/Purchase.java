/*
 * Immutable record of one bought item, identified only by its sku.
 */
package ru.lorvabex.citybus.lib.inapp;

/**
 * Купленный товар
 */
public class Purchase {
    private final String mSku;

    public Purchase(String sku) {
        mSku = sku;
    }

    public String getSku() {
        return mSku;
    }
}
