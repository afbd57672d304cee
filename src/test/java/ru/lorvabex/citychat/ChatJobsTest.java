/*
 * City chat tests against the chat server: the entry from the home screen, registration, the radar
 * and vehicle rooms, sending messages, alerts, session errors, and account backup and restore.
 * setUp clears the session singleton by reflection so that every test builds a fresh session.
 * register() creates an account for the tests that need one. Further helpers count chatStatus
 * rows, read the latest confirmation code the server holds for a phone, and read private fields up
 * the class hierarchy.
 */
package ru.lorvabex.citychat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import ru.lorvabex.citybus.lib.AppHost;
import ru.lorvabex.citychat.data.LorvaBexCityChatDatabaseHelper;
import ru.lorvabex.citychat.data.LorvaBexCityChatSession;
import ru.lorvabex.citychat.settings.TransferAccountActivity;
import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.lorvabex.mapkit.LorvaBexMapView;

/** Jobs J40–J44: the city chat on the stand-in chat server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ChatJobsTest {
    /**
     * The prefix of the chat's own preference keys.
     */
    private static final String P = "ru.lorvabex.citychat.PROPERTY_";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The session singleton outlives a test's application: each test starts with a fresh one.
        Field singleton = LorvaBexCityChatSession.class.getDeclaredField("m_Singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        host = new AppHost();
    }

    /** An account made on the registration screen, as the radar's "Регистрация" opens it. */
    private void register() {
        host.start(new Intent(app, ChatRegistrationActivity.class));
        // The location is set only after the screen has started; without a fix registration fails,
        // as privacyLinkAndNoLocation shows.
        host.setLocation(AppHost.DEMO_LAT, AppHost.DEMO_LON);
        host.tap("textViewWoman");
        host.tap("checkBoxAccept");
        host.menu("action_done");
        // A stored UUID is the sign that registration succeeded.
        assertNotNull(prefs.getString(P + "USER_UUID", null));
    }

    private Activity openChat() {
        return host.start(new Intent(app, CityChatActivity.class)
                .putExtra(CityChatActivity.EXTRA_LOCATION, new LatLng(AppHost.DEMO_LAT, AppHost.DEMO_LON)));
    }

    @Test
    public void openChatFromHome() {
        host.installed();
        host.tap("imageViewCityChat");
        // Without an account the chat icon shows a dialog: "Подробнее" opens the store page for
        // the chat package, and "Закрыть" goes on to the radar.
        host.tap("Подробнее");
        assertTrue(host.outside.get(0).getDataString().endsWith("?id=ru.lorvabex.citychat"));
        host.tap("imageViewCityChat");
        host.tap("Закрыть");
        assertTrue(host.top() instanceof ChatRadarActivity);
        host.back();

        // With a saved UUID the icon offers the account transfer instead; postponing it stores the
        // time in seconds, checked to be within a minute of now.
        prefs.edit().putString(P + "USER_UUID", "u-40").commit();
        host.tap("imageViewCityChat");
        host.tap("Перенести позже");
        assertTrue(host.top() instanceof ChatRadarActivity);
        long postponed = prefs.getLong("ru.lorvabex.krasbus.PROPERTY_INT_CITYCHAT_TRANSFER", 0);
        assertTrue(System.currentTimeMillis() / 1000 - postponed < 60);
        host.back();

        // Within the seven days the reminder stays away; after them it offers the transfer again.
        host.tap("imageViewCityChat");
        assertTrue(host.top() instanceof ChatRadarActivity);
        host.back();
        // 604801 is seven days in seconds (604800) plus one, so the postponement has just expired
        // and the transfer is offered again.
        prefs.edit().putLong("ru.lorvabex.krasbus.PROPERTY_INT_CITYCHAT_TRANSFER", postponed - 604801).commit();
        host.tap("imageViewCityChat");
        host.tap("Перенести сейчас");
        assertTrue(host.top() instanceof TransferAccountActivity);
    }

    @Test
    public void radarLoginAndVehicleRoom() throws Exception {
        host.installed();
        Activity radar = host.start(new Intent(app, ChatRadarActivity.class));
        host.setLocation(AppHost.DEMO_LAT, AppHost.DEMO_LON);
        host.settle();
        String texts = host.texts();
        // After a location fix the radar counts users within 1000 m; the count must be shown and
        // must not be zero.
        assertTrue(texts, texts.contains("в радиусе 1000 м") && texts.contains(" чел.") && !texts.contains("\n0 чел."));
        host.tap("Регистрация");
        assertTrue(host.top() instanceof ChatRegistrationActivity);
        host.setLocation(AppHost.DEMO_LAT, AppHost.DEMO_LON);
        host.tap("textViewMan");
        host.tap("checkBoxAccept");
        host.menu("action_done");
        // After registering from the radar the app returns to the same radar instance.
        assertTrue(host.top() == radar);

        // An expired session: "Общий чат" logs in again and opens the chat.
        prefs.edit().putLong(P + "SESSION_TIMESTAMP", 0).commit();
        String old = prefs.getString(P + "SESSION", null);
        host.tap("Общий чат");
        assertTrue(host.top() instanceof CityChatActivity);
        assertNotEquals(old, LorvaBexCityChatSession.getInstance(app).getSession());
        host.back();

        // Beside a vehicle, zoomed in: with a valid session the chat opens at once, and back on
        // the radar the vehicle shows; a tap on it opens its room.
        org.json.JSONObject position = new org.json.JSONArray(ru.lorvabex.net.LorvaBexHttpLoader.postData(
                new java.net.URL("http://transit-data.example/api/demo/getRoutesInRadius"),
                "{\"Lat\":56.2,\"Lon\":91.695,\"Radius\":20000}")).getJSONObject(0).getJSONObject("Position");
        host.setLocation(position.getDouble("Latitude"), position.getDouble("Longitude"));
        host.settle();
        ((LorvaBexMapView) field(radar, "mMap")).goToPoint(new LatLng(AppHost.DEMO_LAT, AppHost.DEMO_LON), 16f);
        host.tap("Общий чат");
        assertTrue(host.top() instanceof CityChatActivity);
        host.back();
        // The radar's vehicle markers are read by reflection; calling onMarkerClick on the first
        // one opens that vehicle's room, which carries EXTRA_PLACE_ID and shows the private-room
        // icon.
        List<?> vehicles = (List<?>) field(radar, "m_TransportMarkers");
        assertTrue(vehicles.size() > 0);
        ((ChatRadarActivity) radar).onMarkerClick((LorvaBexMapMarker) vehicles.get(0));
        host.settle();
        assertTrue(host.top() instanceof CityChatActivity);
        assertNotNull(host.top().getIntent().getStringExtra(CityChatActivity.EXTRA_PLACE_ID));
        assertEquals(View.VISIBLE, host.find("imageViewPrivateRoom").getVisibility());

        // Back on the radar, "Общий чат" opens the common chat, not the vehicle's room.
        host.back();
        // Two steps back lead from the vehicle's room to the radar.
        host.back();
        assertTrue(host.top() == radar);
        host.tap("Общий чат");
        assertTrue(host.top() instanceof CityChatActivity);
        assertNull(host.top().getIntent().getStringExtra(CityChatActivity.EXTRA_PLACE_ID));
    }

    @Test
    public void registration() {
        host.start(new Intent(app, ChatRegistrationActivity.class));
        host.setLocation(AppHost.DEMO_LAT, AppHost.DEMO_LON);
        host.menu("action_done");
        // Fields are checked before any request is sent, gender first and then acceptance of the
        // privacy terms.
        assertTrue(host.texts().contains("[toast] Выберите пол"));
        host.tap("textViewMan");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Нужно принять условия конфиденциальности"));
        host.tap("checkBoxAccept");
        host.tap("textViewWoman");
        host.menu("action_done");

        assertEquals("woman", prefs.getString(P + "USER_SEX", null));
        assertNotNull(prefs.getString(P + "USER_UUID", null));
        assertTrue(prefs.getLong(P + "USER_ID", 0) > 100);
        assertNotNull(LorvaBexCityChatSession.getInstance(app).getSession());
        assertNotNull(prefs.getString(P + "USER_AVATAR", null));
        // No top activity means the registration screen has finished.
        assertNull(host.top());
    }

    /** Another screen comes over it while the request runs, as when the screen locks: the reply to the paused screen is stored. */
    @Test
    public void registrationAnsweredWhilePaused() {
        host.start(new Intent(app, ChatRegistrationActivity.class));
        host.setLocation(AppHost.DEMO_LAT, AppHost.DEMO_LON);
        host.tap("textViewWoman");
        host.tap("checkBoxAccept");
        // The click goes through the shadow, so the request is only started; starting the transfer
        // screen next puts it over the registration screen before the reply arrives.
        org.robolectric.Shadows.shadowOf(host.top()).clickMenuItem(ru.lorvabex.citybus.lib.R.id.action_done);
        host.start(new Intent(app, TransferAccountActivity.class));
        assertNotNull(prefs.getString(P + "USER_UUID", null));
        // Status rows in the chat database show that the reply was still handled while the screen
        // was paused.
        assertTrue(statuses() > 0);
    }

    /** A database from the chat's first version is upgraded when the registration screen opens it. */
    @Test
    public void registrationOnVersion1Database() {
        // The databases directory may not exist yet, so it is created. The tables follow the
        // version-1 layout, which has no chatStatus table; registration must upgrade the database
        // before statuses() can count rows there.
        app.getDatabasePath(LorvaBexCityChatDatabaseHelper.DATABASE_NAME).getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(LorvaBexCityChatDatabaseHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE chatUser (_id INTEGER PRIMARY KEY AUTOINCREMENT, avatarUrl TEXT)");
        old.execSQL("CREATE TABLE chatMessage (_id INTEGER PRIMARY KEY AUTOINCREMENT, period NUMERIC NOT NULL, place TEXT,"
                + " privateId INTEGER, senderId INTEGER NOT NULL REFERENCES chatUser (_id) ON DELETE CASCADE, messageText TEXT)");
        old.setVersion(1);
        old.close();
        register();
        assertTrue(statuses() > 0);
    }

    private int statuses() {
        // The helper opens the file at its current version, which triggers the upgrade. The cursor
        // is closed by try-with-resources and the database in finally.
        SQLiteDatabase db = new LorvaBexCityChatDatabaseHelper(app).getReadableDatabase();
        try (Cursor cursor = db.rawQuery("select count(*) from chatStatus", null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }

    @Test
    public void privacyLinkAndNoLocation() {
        host.start(new Intent(app, ChatRegistrationActivity.class));
        host.tap("textViewWoman");
        host.tap("checkBoxAccept");
        host.menu("action_done");
        // No location was set, so registration stops with the location toast and stores no UUID.
        assertTrue(host.texts().contains("[toast] Не удалось определить местоположение"));
        assertNull(prefs.getString(P + "USER_UUID", null));

        host.tap(app.getString(ru.lorvabex.citybus.lib.R.string.text_privacy));
        // The privacy link is the last intent to leave the app.
        assertEquals("http://app.example/privacy.txt", host.outside.get(host.outside.size() - 1).getDataString());
    }

    @Test
    public void chat() {
        register();
        openChat();
        String texts = host.texts();
        assertTrue(texts, texts.contains("Добрый день! Здесь можно спросить о транспорте Кедрогорска."));

        host.type("editTextMessage", "   ");
        host.tap("textViewSend");
        // A message of spaces only is not sent, and the input stays enabled.
        assertTrue(host.find("editTextMessage").isEnabled());

        host.type("editTextMessage", "Когда будет семёрка?");
        host.tap("textViewSend");
        assertTrue(host.texts().contains("Когда будет семёрка?"));
        // A sent message appears in the list, and the input is cleared.
        assertEquals("", ((android.widget.EditText) host.find("editTextMessage")).getText().toString());

        host.tap("Добрый день! Здесь можно спросить о транспорте Кедрогорска.");
        // A tap on a message puts its sender's name, followed by a comma and a space, into the
        // input as the form of address.
        assertEquals("Диспетчер Анна, ", ((android.widget.EditText) host.find("editTextMessage")).getText().toString());

        // The long-tap menu copies the message text to the clipboard; "Пожаловаться" followed by
        // "Спам" sends a complaint.
        host.longTap("Добрый день! Здесь можно спросить о транспорте Кедрогорска.");
        host.tap("Копировать");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Добрый день! Здесь можно спросить о транспорте Кедрогорска.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        host.longTap("Добрый день! Здесь можно спросить о транспорте Кедрогорска.");
        host.tap("Пожаловаться");
        host.tap("Спам");
        assertTrue(host.texts().contains("[toast] Жалоба отправлена"));

        // The status picker is only for the separate chat app.
        host.tap("imageViewMyStatus");
        assertEquals(View.VISIBLE, host.find("editTextMessage").getVisibility());
        assertEquals(View.GONE, host.find("flowLayoutStatuses").getVisibility());

        // A private chat with the dispatcher; Back leads to the common chat first.
        host.row("listViewUsers", 0);
        host.type("editTextMessage", "Здравствуйте, Анна");
        host.tap("textViewSend");
        assertTrue(host.texts().contains("Здравствуйте, Анна"));
        assertTrue(!host.texts().contains("Когда будет семёрка?"));
        host.back();
        assertTrue(host.top() instanceof CityChatActivity);
        assertTrue(host.texts().contains("Когда будет семёрка?"));
    }

    /** A user whose avatar the server never sent sees the chat's messages. */
    @Test
    public void chatWithoutSavedAvatar() {
        register();
        // The avatar is removed before the chat opens, so the check covers a profile that has
        // none.
        prefs.edit().remove(P + "USER_AVATAR").commit();
        openChat();
        assertTrue(host.texts().contains("Добрый день! Здесь можно спросить о транспорте Кедрогорска."));
    }

    /** A message sent before the first location fix goes out with its text. */
    @Test
    public void sendBeforeLocationFix() {
        register();
        // The chat is opened without EXTRA_LOCATION, so the message goes out before any location
        // fix; the cleared input and the shown text confirm it was sent.
        host.start(new Intent(app, CityChatActivity.class));
        host.type("editTextMessage", "Где сейчас пятый?");
        host.tap("textViewSend");
        assertEquals("", ((android.widget.EditText) host.find("editTextMessage")).getText().toString());
        assertTrue(host.texts(), host.texts().contains("Где сейчас пятый?"));
    }

    @Test
    public void privateMessageAlert() {
        register();
        openChat();
        ((android.media.AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(android.media.AudioManager.RINGER_MODE_VIBRATE);
        android.os.Vibrator vibrator = (android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(CityChatActivity.ACTION_REFRESH));
        host.settle();
        org.junit.Assert.assertArrayEquals(new long[] {0, 250, 250, 250}, org.robolectric.Shadows.shadowOf(vibrator).getPattern());
    }

    @Test
    public void sessionErrorClosesChat() {
        register();
        openChat();
        // Overwriting the saved session makes the next request (the common-chat tap) fail with a
        // session error, which shows the toast and closes the chat.
        prefs.edit().putString(P + "SESSION", "00000000-0000-0000-0000-00000000dead").commit();
        host.tap("imageViewCommonChat");
        assertTrue(host.texts().contains("[toast] Сессия устарела, войдите в чат снова"));
        assertNull(host.top());
    }

    @Test
    public void backupAndRestore() throws Exception {
        register();
        // A profile whose avatar the server never sent: the copy carries it as null.
        prefs.edit().remove(P + "USER_AVATAR").commit();
        String uuid = prefs.getString(P + "USER_UUID", null);
        // "79" followed by nine digits of nanoTime gives an 11-digit number that differs from run
        // to run, so each run backs up under a new phone.
        String phone = "79" + String.valueOf(System.nanoTime()).substring(0, 9);

        host.start(new Intent(app, TransferAccountActivity.class));
        // "12345" fails the format check, and a number starting with 2 is rejected as invalid; the
        // "8 …" form is accepted.
        host.type("editTextPhone", "12345");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Введите номер в формате 8XXXXXXXXXX"));
        host.type("editTextPhone", "2" + phone.substring(1));
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Неверный номер телефона"));
        host.type("editTextPhone", "8 " + phone.substring(1));
        // The first action on a valid number asks for a code; the second, with the code field
        // still empty, asks the user to enter it.
        host.menu("action_done");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Введите код подтверждения"));
        host.type("editTextCode", "12345");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Неверный код подтверждения"));
        // After a wrong code no progress dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        host.type("editTextCode", pin(phone));
        host.menu("action_done");
        host.waitFor("[toast] Резервная копия создана");
        // A completed backup removes the local account, so the UUID is gone.
        assertNull(prefs.getString(P + "USER_UUID", null));

        host.start(new Intent(app, TransferAccountActivity.class));
        host.type("editTextPhone", phone);
        host.menu("action_done");
        host.type("editTextCode", "12345");
        host.menu("action_done");
        assertTrue(host.texts().contains("[toast] Неверный код подтверждения"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        host.type("editTextCode", pin(phone));
        host.menu("action_done");
        host.waitFor("[toast] Учётная запись восстановлена");
        // The restored account has the original UUID, and its avatar stays null, as it was when
        // backed up.
        assertEquals(uuid, prefs.getString(P + "USER_UUID", null));
        assertNull(prefs.getString(P + "USER_AVATAR", null));
    }

    /** The newest confirmation code the stand-in server "sent by SMS" to the phone. */
    private static String pin(String phone) throws Exception {
        String reply = ru.lorvabex.net.LorvaBexHttpLoader.loadString(new java.net.URL("http://chat.example/api/sms/" + phone));
        org.json.JSONArray messages = new org.json.JSONObject(reply).getJSONArray("messages");
        // The newest message is the last in the array; removing every non-digit from it leaves
        // only the code.
        return messages.getString(messages.length() - 1).replaceAll("\\D", "");
    }

    private static Object field(Object owner, String name) throws Exception {
        // The field may be declared in a superclass, so the search walks up the class chain and
        // throws NoSuchFieldException only when no class declares it.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // the next superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
