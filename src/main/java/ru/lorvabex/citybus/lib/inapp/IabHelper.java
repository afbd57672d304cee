/*
 * Store operations go straight to BillingServiceStandIn on the calling thread, and only the
 * listener calls are deferred. post queues them on the main looper, so every result arrives after
 * the calling method returns, in the order of the calls. The helper keeps no setup state, so other
 * calls never wait for startSetup. After dispose, listener calls already queued or posted later
 * are dropped, but store operations already made still stand.
 */
package ru.lorvabex.citybus.lib.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import java.util.List;

/**
 * Встроенные покупки через магазин (BillingServiceStandIn). Все ответы приходят слушателям
 * в UI-потоке; после {@link #dispose()} слушатели больше не вызываются.
 */
public class IabHelper {

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Bound to the main looper whatever thread builds the helper, so listeners always run on the
     * UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Checked when each posted callback runs and not when it is posted, so dispose also silences
     * callbacks already in the queue.
     */
    private boolean mDisposed;

    /**
     * @param context Специфичный Context
     * @param base64PublicKey открытый ключ приложения в магазине; магазин-заглушка ничего не
     *                        подписывает, так что проверять им нечего
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BillingServiceStandIn.RESULT_OK));
            }
        });
    }

    /**
     * Запросить покупки пользователя среди товаров skus
     */
    public void queryInventoryAsync(boolean querySkuDetails, final List<String> skus, final QueryInventoryFinishedListener listener) {
        // The inventory is filled at once on the calling thread and only the listener call waits.
        // querySkuDetails is not used, and only the skus in the list that are owned get a
        // Purchase.
        final Inventory inventory = new Inventory();
        for (String sku : skus) {
            if (BillingServiceStandIn.isOwned(sku)) {
                inventory.mPurchases.put(sku, new Purchase(sku));
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BillingServiceStandIn.RESULT_OK), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final OnIabPurchaseFinishedListener listener) {
        // The purchase is made here, before posting, so dispose can't undo it. activity and
        // requestCode go unused, and the listener gets a Purchase only for RESULT_OK and null
        // otherwise.
        final int response = BillingServiceStandIn.purchase(sku);
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(response),
                        response == BillingServiceStandIn.RESULT_OK ? new Purchase(sku) : null);
            }
        });
    }

    /**
     * Результат окна покупки. Магазин-заглушка окон не открывает, так что ни один результат
     * не относится к покупке.
     *
     * @return true, если результат обработан здесь
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
    }

    private void post(final Runnable callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    callback.run();
                }
            }
        });
    }
}
