/*
 * Drives the transport-card screens end to end on Robolectric through AppHost. Cards are written
 * straight into the database with LorvaBexTransportCard.insert, and then the list, info and edit
 * activities are opened. Results are checked only through the screen texts and toasts that
 * host.texts() collects. Each test builds its own AppHost and calls installed() or launch() before
 * it uses host.top() as the Context for the database helper.
 */
package ru.lorvabex.citybus.lib;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexTransportCard;

/** J24–J26: transport cards, their balances, editing and history. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CardsJobsTest {
    @Test
    public void balanceAndHistory() {
        AppHost host = new AppHost();
        host.installed();
        // The card is inserted before the list activity starts, so the list's first load must pick
        // it up; the name "Моя" is what longTap later finds the row by.
        LorvaBexTransportCard.insert(LorvaBexDatabaseHelper.getInstance(host.top()).getWritableDatabase(), "Моя", "300012345678");
        host.start(new Intent(host.top(), CardsListActivity.class));
        // Passing host.texts() as the message prints every visible text when the balance string is
        // missing.
        assertTrue(host.texts(), host.texts().contains("680 руб."));
        // Row 0 is the only card, so tapping it must open CardInfoActivity.
        host.row("listView", 0);
        assertTrue(host.top() instanceof CardInfoActivity);
        assertTrue(host.texts().contains("Электропоезд 6401\n02.06 07:55\n-64 руб."));
        host.tap("buttonTabCredit");
        // The credit tab is expected to group history into one block per month, with the month
        // heading, the trip count and an amount.
        assertTrue(host.texts().contains("Июнь 2026\nПоездок: 2\n500"));
        host.back();
        // Delete goes through the long-press menu, and the assertion below checks that the list
        // reloaded without the card.
        host.longTap("Моя");
        host.tap("Удалить");
        assertFalse(host.texts().contains("Моя"));
    }

    // Карта, записанная до первой загрузки списка, не прячет карты прежнего запуска.
    @Test
    public void listShowsCardsOfEarlierStart() {
        AppHost host = new AppHost();
        host.installed();
        SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(host.top()).getWritableDatabase();
        LorvaBexTransportCard.insert(db, "Вторая", "300087654321");
        LorvaBexTransportCard.clearCache(); // новый запуск приложения
        // The rule under test: inserting after the cache is cleared must not leave a cache that
        // holds only this new card, so "Вторая" from before the reset has to stay listed.
        LorvaBexTransportCard.insert(db, "Моя", "300012345678");
        host.start(new Intent(host.top(), CardsListActivity.class));
        assertTrue(host.texts(), host.texts().contains("Вторая"));
    }

    @Test
    public void editCardChecks() {
        AppHost host = new AppHost();
        host.launch();
        host.start(new Intent(host.top(), CardsListActivity.class));
        host.menu("action_add");
        // An 8-digit number is rejected with a toast, while the 12-digit number typed next is
        // accepted.
        host.type("editTextNumber", "30001234");
        host.menu("action_save");
        assertTrue(host.texts().contains("[toast] " + host.top().getString(R.string.text_enter_correct_card_number)));
        host.type("editTextNumber", "300012345678");
        // "3." with a trailing dot is rejected as a correction, but "12,5" with a comma is
        // accepted and stored as 12.5f.
        host.type("editTextCorrection", "3.");
        host.menu("action_save");
        assertTrue(host.texts().contains("[toast] " + host.top().getString(R.string.text_incorrect_number_format)));
        host.type("editTextCorrection", "12,5");
        host.menu("action_save");
        assertTrue(host.top() instanceof CardsListActivity);
        SQLiteDatabase db = LorvaBexDatabaseHelper.getInstance(host.top()).getWritableDatabase();
        LorvaBexTransportCard card = LorvaBexTransportCard.select(db)[0];
        // No name was typed, so the saved card falls back to the text_card string.
        assertEquals(host.top().getString(R.string.text_card), card.Name);
        assertEquals(12.5f, card.Correction, 0.001f);
        host.longTap(card.Name);
        host.tap("Изменить");
        assertEquals("300012345678", ((android.widget.EditText) host.find("editTextNumber")).getText().toString());
        // Набранное, но не сохранённое, остаётся после ухода с экрана и возврата
        host.type("editTextName", "Рабочая");
        // Putting another list screen on top and pressing back must restore the editor with the
        // unsaved "Рабочая" still in the field.
        host.start(new Intent(host.top(), CardsListActivity.class));
        host.back();
        assertEquals("Рабочая", ((android.widget.EditText) host.find("editTextName")).getText().toString());
        // Новая карта с уже записанным номером не сохраняется молча
        host.back();
        host.menu("action_add");
        host.type("editTextNumber", "300012345678");
        host.menu("action_save");
        // A second card with an already stored number gets the generic failure toast, and the
        // editor stays open instead of returning to the list.
        assertTrue(host.texts(), host.texts().contains("[toast] Не удалось выполнить операцию"));
        assertTrue(host.top() instanceof CardEditActivity);
    }
}
