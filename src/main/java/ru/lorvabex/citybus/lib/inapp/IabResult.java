/*
 * Wraps a store response code; only exactly 0 is success and every other code counts as failure.
 */
package ru.lorvabex.citybus.lib.inapp;

/**
 * Ответ магазина на операцию
 */
public class IabResult {
    private final int mResponse;

    /**
     * @param response код ответа магазина, 0 - успех
     */
    public IabResult(int response) {
        mResponse = response;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
