/*
 * Registers a new chat user. On creation the screen asks the server for two avatar choices with
 * "getAvatar". The user taps the man or woman label and ticks the privacy box, and a location fix
 * must have arrived; then the done action sends a "register" request carrying a random client
 * UUID, the chosen avatar and the location. A successful reply stores the user id, UUID and sex in
 * preferences, imports server settings and statuses, sets the session and closes the screen. Every
 * failure path of the avatar request closes the screen.
 */
package ru.lorvabex.citychat;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;
import java.util.UUID;

import com.google.android.gms.location.LocationRequest;

import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexLocationActivity;
import ru.lorvabex.citychat.data.LorvaBexChatStatus;
import ru.lorvabex.citychat.data.LorvaBexChatUser;
import ru.lorvabex.citychat.data.LorvaBexCityChatDatabaseHelper;
import ru.lorvabex.citychat.data.LorvaBexCityChatSession;
import ru.lorvabex.citychat.net.LorvaBexCityChatConnector;
import ru.lorvabex.citychat.settings.LorvaBexCityChatSettings;
import ru.lorvabex.citychat.widgets.LorvaBexAvatarView;
import ru.lorvabex.net.LorvaBexRequestCallback;

public class ChatRegistrationActivity extends LorvaBexLocationActivity {

	private static final String TAG = "ChatRegistrationActivity";
	/**
	 * Intent extra key for an Address parcelable read in onCreate; when present, its country,
	 * country code and locality are added to the registration location.
	 */
	public static final String EXTRA_ADDRESS = "ru.lorvabex.citychat.EXTRA_ADDRESS";

	private TextView m_textViewMan;
	private TextView m_textViewWoman;
	private LorvaBexAvatarView m_avatarView;
	private CheckBox m_checkBoxAccept;
	/**
	 * Client identifier sent as "uuid"; a new random value is made in onCreate and again after an
	 * "error" reply, so a retry sends a different one.
	 */
	private String m_userUUID;
	private Location m_lastLocation;
	private Address m_LastAddress;
	/**
	 * Avatar picked by changeSex; it stays null until a label is tapped after the avatar reply has
	 * arrived, and done() reads null as "no sex chosen".
	 */
	private String m_avatarUUID;
	/**
	 * Filled from the "man" and "woman" objects of the getAvatar reply; null before that reply.
	 */
	private String m_avatarManUUID;
	private String m_avatarWomanUUID;
	private LorvaBexChatUser m_Man;
	private LorvaBexChatUser m_Woman;
	/**
	 * Either "man" or "woman" as set by changeSex; saved to preferences only after a successful
	 * registration.
	 */
	private String m_UserSex;
	private LorvaBexCityChatDatabaseHelper m_DatabaseHelper;
	/**
	 * Open only between onResume and onPause, null otherwise; the register callback checks it to
	 * decide whether it must open its own connection.
	 */
	private SQLiteDatabase m_Database;
	private LorvaBexRequestCallback m_registerCallback;
	private LorvaBexRequestCallback m_avatarCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_registration);
		setupActionBar();

		m_DatabaseHelper = new LorvaBexCityChatDatabaseHelper(this);

		m_textViewMan = (TextView) findViewById(R.id.textViewMan);
		m_textViewWoman = (TextView) findViewById(R.id.textViewWoman);
		m_avatarView = (LorvaBexAvatarView) findViewById(R.id.avatarView);
		m_checkBoxAccept = (CheckBox) findViewById(R.id.checkBoxAccept);

		// Handles the "register" reply. The finally block hides the progress dialog on every path,
		// including the early returns for "error" and "warning".
		m_registerCallback = new LorvaBexRequestCallback() {

			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> task, String body) {
				try {
					JSONObject root = new JSONObject(body);
					String result = root.getString("result");

					if (result.equalsIgnoreCase("error")) {
						Toast.makeText(ChatRegistrationActivity.this, root.getString("result_text"), Toast.LENGTH_SHORT).show();
						// An error also replaces the client UUID, so the next tap of done sends a
						// fresh identifier; a warning keeps the old one.
						m_userUUID = UUID.randomUUID().toString();
						return;
					}
					if (result.equalsIgnoreCase("warning")) {
						Toast.makeText(ChatRegistrationActivity.this, root.getString("result_text"), Toast.LENGTH_SHORT).show();
						return;
					}

					String session = root.getString("session_uuid");
					Long userId = root.getLong("user_id");
					String userUUID = root.getString("user_uuid");

					LorvaBexCityChatSettings.importSettings(ChatRegistrationActivity.this, root.getJSONObject("settings"));
					// This writes through the database opened in onResume and released in onPause;
					// while paused it opens the database for the import alone.
					SQLiteDatabase database = m_Database != null ? m_Database : m_DatabaseHelper.getWritableDatabase();
					// Missing "statuses" gives null from optJSONArray, which importJSON treats as
					// clearing its cache and importing nothing.
					LorvaBexChatStatus.importJSON(database, root.optJSONArray("statuses"));
					if (database != m_Database)
						database.close();

					// commit() writes synchronously, so the id, UUID and sex are stored before the
					// activity finishes below.
					m_Preferences
						.edit()
						.putLong("ru.lorvabex.citychat.PROPERTY_USER_ID", userId)
						.putString("ru.lorvabex.citychat.PROPERTY_USER_UUID", userUUID)
						.putString("ru.lorvabex.citychat.PROPERTY_USER_SEX", m_UserSex)
						.commit();
					LorvaBexCityChatSession.getInstance(ChatRegistrationActivity.this).setSession(session);

					m_Preferences
						.edit()
						.putLong("ru.lorvabex.citychat.PROPERTY_SETTINGS_AVATAR_DATE", System.currentTimeMillis() / 1000)
						.commit();

					ChatRegistrationActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ChatRegistrationActivity.this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT).show();
				} finally {
					ChatRegistrationActivity.this.hideProgressDialog();
				}
			}

			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> task) {
				ChatRegistrationActivity.this.showProgressDialog(R.string.text_registration);
			}

			@Override
			public void onRequestError(AsyncTask<?, ?, ?> task, Exception ex) {
				hideProgressDialog();
			}
		};

		// Handles the "getAvatar" reply; this screen cannot work without both avatars, so error,
		// warning, bad JSON and request failure all finish it.
		m_avatarCallback = new LorvaBexRequestCallback() {

			@Override
			public void onRequestSuccess(AsyncTask<?, ?, ?> task, String body) {
				try {
					JSONObject root = new JSONObject(body);
					String result = root.getString("result");

					if (result.equalsIgnoreCase("error")) {
						Log.d(TAG, root.getString("result_text"));
						ChatRegistrationActivity.this.finish();
						return;
					} else if (result.equalsIgnoreCase("warning")) {
						Toast.makeText(ChatRegistrationActivity.this, root.getString("result_text"), Toast.LENGTH_SHORT).show();
						ChatRegistrationActivity.this.finish();
						return;
					}

					JSONObject man = root.getJSONObject("man");
					JSONObject woman = root.getJSONObject("woman");

					// These users exist only to give m_avatarView an avatar URL; they have id -1
					// and only avatarURL is set.
					m_Man = new LorvaBexChatUser(-1);
					m_Woman = new LorvaBexChatUser(-1);

					m_Man.avatarURL = man.getString("avatar_path");
					m_Woman.avatarURL = woman.getString("avatar_path");

					m_avatarManUUID = man.getString("avatar_uuid");
					m_avatarWomanUUID = woman.getString("avatar_uuid");
				} catch (Exception e) {
					// Returning from the catch still runs the finally block, so the dialog is
					// hidden before the activity closes.
					ChatRegistrationActivity.this.finish();
					return;
				} finally {
					ChatRegistrationActivity.this.hideProgressDialog();
				}
			}

			@Override
			public void onRequestStarted(AsyncTask<?, ?, ?> task) {
				ChatRegistrationActivity.this.showProgressDialog(R.string.text_loading);
			}

			@Override
			public void onRequestError(AsyncTask<?, ?, ?> task, Exception ex) {
				if (ex != null)
					ex.printStackTrace();
				hideProgressDialog();
				ChatRegistrationActivity.this.finish();
			}
		};

		m_userUUID = UUID.randomUUID().toString();
		m_LastAddress = getIntent().getParcelableExtra(EXTRA_ADDRESS);

		LorvaBexCityChatConnector server = new LorvaBexCityChatConnector(this);
		server.setMethod("getAvatar");
		server.setDelegate(m_avatarCallback);
		// The avatar request starts at once. A label tapped before the reply copies a null UUID,
		// so done() still refuses until a choice is made after the reply.
		this.supportExecuteAsyncTask(server, null);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The null check stops a repeated resume from opening a second connection; onPause resets
		// the field to null.
		if (m_Database == null) {
			m_Database = m_DatabaseHelper.getWritableDatabase();
		}
	}

	@Override
	protected void onPause() {
		// Closed before super.onPause(); a register reply that arrives while paused then opens and
		// closes its own connection.
		if (m_Database != null) {
			m_Database.close();
			m_Database = null;
		}

		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.chat_registration, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		if (item.getItemId() == R.id.action_done) {
			done();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onConnected(Bundle bundle) {
		super.onConnected(bundle);
		// Asks for high-accuracy updates once the location client is connected; each fix arrives
		// in onLocationChanged.
		m_LocationHelper.startLocationUpdates(new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY), this);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the newest fix is kept; done() sends its latitude and longitude.
		m_lastLocation = location;
	}

	/**
	 * Taps on views other than the two labels change nothing. The selected state marks the chosen
	 * label, and the avatar view shows that sex's avatar.
	 */
	public void changeSex(View v) {
		if (v.getId() == R.id.textViewMan){
			m_avatarUUID = m_avatarManUUID;
			m_avatarView.setUser(m_Man);
			m_textViewMan.setSelected(true);
			m_textViewWoman.setSelected(false);
			m_UserSex = "man";
		} else if (v.getId() == R.id.textViewWoman){
			m_avatarUUID = m_avatarWomanUUID;
			m_avatarView.setUser(m_Woman);
			m_textViewMan.setSelected(false);
			m_textViewWoman.setSelected(true);
			m_UserSex = "woman";
		}
	}

	public void showPrivacy(View v) {
		try {
			// The catch covers the case where no app can open the link, so the tap is simply
			// ignored.
			Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/privacy.txt"));
			startActivity(browse);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checks run in this order: avatar chosen, privacy accepted, location known. The first failing
	 * check shows its toast and nothing is sent.
	 */
	private void done() {
		if (m_avatarUUID == null){
			Toast.makeText(this, R.string.toast_select_sex, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!m_checkBoxAccept.isChecked()){
			Toast.makeText(this, R.string.toast_accept_privacy_required, Toast.LENGTH_SHORT).show();
			return;
		}
		if (m_lastLocation == null){
			Toast.makeText(this, R.string.toast_can_not_get_location, Toast.LENGTH_SHORT).show();
			return;
		}

		String token = getRegistrationId(this);
		boolean isKrasbus = this.isKrasBus();

		try {
			String platform = isKrasbus ? "KrasBusAndroid" : "CityBusAndroid";

			JSONObject user = new JSONObject();
			user.put("uuid", m_userUUID);
			// Sex is taken from the chosen avatar rather than m_UserSex: matching the man avatar
			// UUID gives "man", and anything else gives "woman".
			user.put("sex", m_avatarUUID.equalsIgnoreCase(m_avatarManUUID) ? "man" : "woman");
			user.put("avatar_uuid", m_avatarUUID);
			user.put("platform", platform);
			user.put("pushIdent", token);

			JSONObject location = new JSONObject();
			location.put("lat", m_lastLocation.getLatitude());
			location.put("lon", m_lastLocation.getLongitude());
			if (m_LastAddress != null) {
				// putOpt skips null values, so address parts the geocoder left empty are omitted
				// instead of sent as null.
				location.putOpt("country", m_LastAddress.getCountryName());
				location.putOpt("country_code", m_LastAddress.getCountryCode());
				location.putOpt("city", m_LastAddress.getLocality());
			}
			// Two-letter language of the device locale, for example "ru" or "en".
			location.put("language", Locale.getDefault().getLanguage());

			user.put("location", location);

			LorvaBexCityChatConnector server = new LorvaBexCityChatConnector(this);
			server.setMethod("register");
			server.setDelegate(m_registerCallback);
			// The built user object is passed as the request payload; the reply goes to
			// m_registerCallback.
			this.supportExecuteAsyncTask(server, user);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
