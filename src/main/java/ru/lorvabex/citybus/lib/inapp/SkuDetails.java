/*
 * Immutable price and description of a store item, returned exactly as they were passed in; the
 * price is expected to be ready for display.
 */
package ru.lorvabex.citybus.lib.inapp;

/**
 * Описание товара в магазине
 */
public class SkuDetails {
    private final String mPrice;
    private final String mDescription;

    public SkuDetails(String price, String description) {
        mPrice = price;
        mDescription = description;
    }

    /**
     * Цена, готовая для показа
     */
    public String getPrice() {
        return mPrice;
    }

    public String getDescription() {
        return mDescription;
    }
}
