/*
 * Tests of the premium purchase. The premium screen stops at the licence-check error and offers
 * neither a buy button nor the enabled state. IabHelper talks to BillingServiceStandIn, which
 * reports setup success, the product as not owned and the purchase as failed, until setOwned marks
 * the SKU as owned. The callbacks append to one list, and idling the main looper delivers them, so
 * the list records their order.
 */
package ru.lorvabex.citybus.lib.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.lorvabex.citybus.lib.AppHost;
import ru.lorvabex.citybus.lib.inapp.IabHelper;

// Покупка премиум-версии: ключ лицензии не поставляется, магазин отвечает «не оплачено».
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class PremiumJobsTest {
    /**
     * The product id that is both queried and bought.
     */
    private static final String SKU = "ru.lorvabex.citybus.premium";

    @Test
    public void premiumScreenStopsAtTheLicenceError() {
        AppHost host = new AppHost();
        // Так экран открывает кнопка «Подробнее» окна showPremiumError().
        host.start(new Intent(RuntimeEnvironment.getApplication(), PremiumSettingsActivity.class));
        String shown = host.texts();
        // The screen text starts with the error title and message, each followed by a newline.
        assertTrue(shown, shown.startsWith("Ошибка\nОшибка проверки лицензии\n"));
        assertFalse(shown.contains("Купить") || shown.contains("Премиум-версия включена"));
    }

    @Test
    public void storeAnswersUnpaidUnlessTheTestOwnsTheProduct() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> answers = new ArrayList<String>();
        // The second constructor argument is null; setup still reports success, as the first
        // expected answer shows.
        IabHelper helper = new IabHelper(context, null);
        IabHelper.QueryInventoryFinishedListener owned = (result, inv) -> answers.add("owned " + inv.hasPurchase(SKU));
        helper.startSetup(result -> answers.add("setup " + result.isSuccess()));
        helper.queryInventoryAsync(true, Collections.singletonList(SKU), owned);
        // The purchase flow is started with a null activity and request code 10001; it answers
        // failure with null purchase info, giving "bought false null".
        helper.launchPurchaseFlow(null, SKU, 10001, (result, info) -> answers.add("bought " + result.isSuccess() + " " + info));
        // Until the main looper is idled none of the callbacks have run; once it is, the three
        // answers arrive in call order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[setup true, owned false, bought false null]", answers.toString());

        // The owned flag is static state in BillingServiceStandIn, so the finally block resets it
        // to keep other tests from seeing the product as bought.
        BillingServiceStandIn.setOwned(SKU, true);
        try {
            helper.queryInventoryAsync(true, Collections.singletonList(SKU), owned);
            shadowOf(Looper.getMainLooper()).idle();
            // After dispose() the query adds nothing, so exactly one "owned true" is appended.
            helper.dispose();
            helper.queryInventoryAsync(true, Collections.singletonList(SKU), owned);
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            BillingServiceStandIn.setOwned(SKU, false);
        }
        assertEquals("[setup true, owned false, bought false null, owned true]", answers.toString());
    }
}
