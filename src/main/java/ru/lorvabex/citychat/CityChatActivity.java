/*
 * Runs a location-based chat screen that switches between a common chat, an optional place room
 * and private conversations with nearby users. While the activity is resumed it polls the server
 * with a "ping" request. Polls fire on a fixed delay, when a refresh broadcast or intent arrives,
 * and when the user changes room. A background task parses each reply, writes users and messages
 * into the SQLite cache, and then feeds the users list and the messages list. The shared session
 * singleton's placeId and privateId select the current room, and request building, cache loading
 * and both adapters all read them. onCreate opens the database and builds the views; onResume
 * starts polling and listening; onPause stops both and closes the database.
 */
package ru.lorvabex.citychat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexLocationActivity;
import ru.lorvabex.citybus.lib.layouts.FlowLayout;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.citychat.data.LorvaBexChatMessage;
import ru.lorvabex.citychat.data.LorvaBexChatStatus;
import ru.lorvabex.citychat.data.LorvaBexChatUser;
import ru.lorvabex.citychat.data.LorvaBexCityChatDatabaseHelper;
import ru.lorvabex.citychat.data.LorvaBexCityChatSession;
import ru.lorvabex.citychat.net.LorvaBexCityChatConnector;
import ru.lorvabex.citychat.settings.LorvaBexCityChatSettings;
import ru.lorvabex.citychat.widgets.LorvaBexAvatarView;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Serves as the delegate for ping replies itself, while send, status and report requests each get
 * their own callback object so their replies are handled differently.
 */
public class CityChatActivity extends LorvaBexLocationActivity implements LorvaBexRequestCallback {

    /**
     * Matched both by the local broadcast receiver registered in onResume and by onNewIntent, so
     * either delivery route triggers a ping.
     */
    public static final String ACTION_REFRESH = "ru.lorvabex.citychat.ACTION_REFRESH";
    /**
     * Starting coordinates passed by the caller, so a ping can be sent before the first location
     * fix arrives.
     */
    public static final String EXTRA_LOCATION = "ru.lorvabex.citychat.EXTRA_LOCATION";
    /**
     * When present, the screen opens straight into this place's room, and the room button shows
     * the bitmap passed under EXTRA_PLACE_IMAGE.
     */
    public static final String EXTRA_PLACE_ID = "ru.lorvabex.citychat.EXTRA_PLACE_ID";
    public static final String EXTRA_PLACE_IMAGE = "ru.lorvabex.citychat.EXTRA_PLACE_IMAGE";
    public static final String EXTRA_SESSION_TIMESTAMP = "ru.lorvabex.citychat.EXTRA_SESSION_TIMESTAMP";
    public static final String EXTRA_SESSION = "ru.lorvabex.citychat.EXTRA_SESSION";

    private final static String TAG = "CityChatActivity";

    /**
     * Its Id is compared with each message's senderId to give own messages their own background
     * and to hide their distance.
     */
    private LorvaBexChatUser m_LocalUser;
    private SQLiteDatabase m_Database;
    private LorvaBexCityChatDatabaseHelper m_DatabaseHelper;
    /**
     * Most recent ping connector; requestChat clears its delegate before starting another, so only
     * the newest ping's reply reaches onRequestSuccess.
     */
    private LorvaBexCityChatConnector m_LastConnect;
    private LorvaBexCityChatSession m_Session;
    /**
     * Handles replies to "say" requests; it is created once in onCreate and attached to every send
     * connector.
     */
    private LorvaBexRequestCallback m_SendCallback;
    private ImageView m_ButtonCommonChat;
    private ImageView m_ButtonPrivateRoom;
    private ListView m_ChatList;
    private ListView m_UsersList;
    private TextView m_ButtonSend;
    private ProgressBar m_ProcessIndicator;
    private EditText m_EditTextMessage;
    private FlowLayout m_FlowLayoutStatuses;
    private LorvaBexAvatarView m_AvatarView;
    private ImageView m_StatusView;
    private UsersListAdapter m_UsersAdapter;
    private MessagesListAdapter m_MessagesAdapter;
    /**
     * Created anew in each onResume and shut down and nulled in onPause, so polling only runs
     * while the screen is in the foreground.
     */
    private ScheduledThreadPoolExecutor m_RefreshExecutor;
    private Runnable m_RefreshTask;
    private RefreshBroadcastReciever m_RefreshReciever;

    /**
     * Last known position, taken from the intent and then replaced on every location update;
     * requestChat sends nothing while it is null.
     */
    private LatLng m_LastLocation;
    private String m_PlaceId;
    /**
     * Total number of cached messages for the current room, updated only by loadMessagesFromCache;
     * hasHeader compares it with m_MessageLimit.
     */
    private Integer m_MessageCount = 0;
    /**
     * How many cached messages are loaded into the list; reset to 100 whenever the room changes
     * and raised by 100 on each tap of the "load more" row.
     */
    private Integer m_MessageLimit = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_chat);

        setupActionBar();

        // May be null, for example when the caller had no fix yet; onLocationChanged fills it in
        // later.
        m_LastLocation = getIntent().getParcelableExtra(EXTRA_LOCATION);

        m_Session = LorvaBexCityChatSession.getInstance(this);
        m_DatabaseHelper = new LorvaBexCityChatDatabaseHelper(this);

        m_ChatList = (ListView)findViewById(R.id.listViewChat);
        m_UsersList = (ListView)findViewById(R.id.listViewUsers);
        m_ButtonCommonChat = (ImageView)findViewById(R.id.imageViewCommonChat);
        m_ButtonPrivateRoom = (ImageView)findViewById(R.id.imageViewPrivateRoom);
        m_ButtonSend = (TextView)findViewById(R.id.textViewSend);
        m_ProcessIndicator = (ProgressBar)findViewById(R.id.progressBarLoading);
        m_EditTextMessage = (EditText)findViewById(R.id.editTextMessage);
        m_FlowLayoutStatuses = (FlowLayout)findViewById(R.id.flowLayoutStatuses);

        m_AvatarView = (LorvaBexAvatarView)findViewById(R.id.avatarView);
        m_StatusView = (ImageView)findViewById(R.id.imageViewMyStatus);

        // Saved avatar URL and user id of the local user; the id defaults to 0 when nothing is
        // stored.
        String avatar = m_Preferences.getString("ru.lorvabex.citychat.PROPERTY_USER_AVATAR", null);
        Long userId = m_Preferences.getLong("ru.lorvabex.citychat.PROPERTY_USER_ID", 0);
        // The local user is needed to mark the own messages, with or without a saved avatar.
        m_LocalUser = new LorvaBexChatUser(userId);
        if (avatar != null) {
            m_LocalUser.avatarURL = avatar;
            m_AvatarView.setUser(m_LocalUser);
        }

        // The executor calls this on its worker thread, and it posts requestChat to the UI thread
        // because requestChat reads views and starts an AsyncTask.
        m_RefreshTask = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestChat();
                    }
                });
            }
        };

        // Uses the same result protocol as pings. "error" shows the server text, resets the
        // session and closes the screen, and "warning" is only logged. Any other result clears the
        // draft and parses the reply like a ping, so the new message appears at once.
        m_SendCallback = new LorvaBexRequestCallback() {
            @Override
            public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String xResult = json.getString("result");
                    if (xResult.equalsIgnoreCase("error")) {
                        Toast.makeText(CityChatActivity.this, json.getString("result_text"), Toast.LENGTH_SHORT).show();
                        LorvaBexCityChatSession.getInstance(CityChatActivity.this).reset();
                        CityChatActivity.this.finish();
                    } else if (xResult.equalsIgnoreCase("warning")) {
                        Log.d(TAG, json.getString("result_text"));
                    } else {
                        m_EditTextMessage.setText(null);
                        supportExecuteAsyncTask(new ResponseParserTask(), new JSONObject[]{json});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    m_EditTextMessage.setEnabled(true);
                    m_ButtonSend.setEnabled(true);
                    m_ProcessIndicator.setVisibility(View.GONE);
                }
            }
            @Override
            public void onRequestStarted(AsyncTask<?, ?, ?> task) { }
            @Override
            public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
                // On a network failure the draft text is left untouched, so the user can send it
                // again.
                m_EditTextMessage.setEnabled(true);
                m_ButtonSend.setEnabled(true);
                m_ProcessIndicator.setVisibility(View.GONE);
                Toast.makeText(CityChatActivity.this, R.string.text_no_connection_short, Toast.LENGTH_SHORT).show();
            }
        };

        m_UsersAdapter = new UsersListAdapter(this);
        m_UsersList.setAdapter(m_UsersAdapter);
        // The id here comes from UsersListAdapter.getItemId, which is the user's Id, and it
        // becomes the private conversation partner.
        m_UsersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // True only when that same private conversation is already open and no place room
                // is active; then the cache is not reloaded and only a fresh ping is sent.
                boolean same = m_Session.placeId == null && m_Session.privateId != null && m_Session.privateId == id;

                m_Session.privateId = id;
                m_ButtonPrivateRoom.setSelected(false);
                m_ButtonCommonChat.setSelected(false);

                if (!same) {
                    // For a new conversation the cached messages show at once, and the spinner
                    // stays until the ping reply has been parsed.
                    m_MessageLimit = 100;
                    loadMessagesFromCache();
                    m_ProcessIndicator.setVisibility(View.VISIBLE);
                }

                requestChat();
            }
        });

        m_MessagesAdapter = new MessagesListAdapter(this);
        m_ChatList.setAdapter(m_MessagesAdapter);
        m_ChatList.setEmptyView(findViewById(R.id.textViewEmpty));
        m_ChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // id -1 is the "load more" header row
                if (id == -1L) {
                    // Each tap loads 100 more older messages from the cache. Example: with count
                    // 250 and limit 100 the limit becomes 200 and the header stays, because 250 >
                    // 200; the next tap gives 300 and the header disappears.
                    m_MessageLimit += 100;
                    loadMessagesFromCache();
                    // Jumps near the rows that were at the top before up to 100 older messages
                    // were inserted above them, so the reading position is roughly kept.
                    m_ChatList.setSelection(100);
                } else {
                    LorvaBexChatMessage msg = (LorvaBexChatMessage)m_MessagesAdapter.getItem(position);
                    messageClick(msg);
                }
            }
        });

        // A long press on a message opens the copy/report dialog, and the header row is ignored.
        // Returning true consumes the press, so no normal click follows it.
        m_ChatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (id != -1L) {
                    LorvaBexChatMessage msg = (LorvaBexChatMessage)m_MessagesAdapter.getItem(position);
                    messageAction(msg);
                }

                return true;
            }
        });

        // The screen starts in the common chat unless the place room is opened below.
        m_ButtonCommonChat.setSelected(true);

        // Opened before privateRoom and loadStatuses, both of which read the cache.
        m_Database = m_DatabaseHelper.getWritableDatabase();

        m_PlaceId = getIntent().getStringExtra(EXTRA_PLACE_ID);
        if (m_PlaceId != null) {
            Bitmap image = getIntent().getParcelableExtra(EXTRA_PLACE_IMAGE);
            m_ButtonPrivateRoom.setImageBitmap(image);
            m_ButtonPrivateRoom.setVisibility(View.VISIBLE);
            // Opens the place room at once, which loads its cached messages and sends the first
            // ping for it.
            privateRoom(m_ButtonPrivateRoom);
        }

        // Created once and registered and unregistered around each resume.
        m_RefreshReciever = new RefreshBroadcastReciever();

        loadStatuses();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.city_chat, menu);
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause closes and nulls the database, so it is reopened here; on the first resume the
        // instance opened in onCreate is still in use.
        if (m_Database == null) {
            m_Database = m_DatabaseHelper.getWritableDatabase();
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(m_RefreshReciever, new IntentFilter(ACTION_REFRESH));
        // commit writes the flag synchronously, so it is stored before polling begins; onPause
        // writes false the same way.
        m_Preferences.edit().putBoolean("ru.lorvabex.citychat.PROPERTY_TEMP_FOREGROUND", true).commit();
        // A fresh executor is needed because a shut-down executor accepts no more tasks. An
        // initial delay of 0 pings at once, and later pings follow the stored period in seconds,
        // 15 by default.
        m_RefreshExecutor = new ScheduledThreadPoolExecutor(1);
        m_RefreshExecutor.scheduleWithFixedDelay(m_RefreshTask, 0, m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_GENERAL_REFRESHPERIOD", 15), TimeUnit.SECONDS);

        // Refreshes the own status icon, which setStatus may have changed.
        updateStatus();
    }

    private void updateStatus() {
        // Stored status id, 0 when none has been chosen; the status is looked up in the cached
        // status table.
        Long status = m_Preferences.getLong("ru.lorvabex.citychat.PROPERTY_SESSION_STATUSID", 0);
        LorvaBexChatStatus statusObj = LorvaBexChatStatus.select(m_Database, status);

        if (statusObj == null) {
            m_StatusView.setVisibility(View.GONE);
        } else {
            // The icon becomes visible only after the image loads and is hidden again if loading
            // fails.
            Picasso.with(this).load(statusObj.image).into(m_StatusView, new Callback() {
                @Override
                public void onSuccess() {
                    m_StatusView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    m_StatusView.setVisibility(View.GONE);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        // Undoes onResume: the foreground flag is cleared, the receiver removed and polling
        // stopped before the database is closed.
        m_Preferences.edit().putBoolean("ru.lorvabex.citychat.PROPERTY_TEMP_FOREGROUND", false).commit();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(m_RefreshReciever);
        m_RefreshExecutor.shutdown();
        m_RefreshExecutor = null;
        m_Database.close();
        m_Database = null;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A refresh intent delivered to the running instance pings at once; unlike the broadcast
        // route it plays no sound.
        if (ACTION_REFRESH.equals(intent.getAction())) {
            requestChat();
        }

        Log.d(TAG, "New Intent");

        super.onNewIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // Inside a place room or private conversation, Back returns to the common chat instead of
        // leaving the screen.
        if (m_Session.privateId != null || m_Session.placeId != null) {
            commonChat(m_ButtonCommonChat);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void setBackground(boolean invalidate) {
        // Background image URL from the settings; when none is stored, the background view is left
        // unchanged.
        String background = m_Preferences.getString("ru.lorvabex.citychat.PROPERTY_SETTINGS_BACKGROUND", null);

        if (background != null) {
            Log.d(TAG, background);

            Picasso.with(this)
                    .load(background)
                    .into((ImageView) findViewById(R.id.imageViewBackground), new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                        }
                    });
        }
    }

    /**
     * Builds a ping with location, newest cached period and room ids, and posts it to
     * "ping/<session>"; the reply arrives in onRequestSuccess.
     */
    private void requestChat() {
        if (m_LastLocation != null) {
            // Detaching the older connector means a slow reply to an earlier ping, possibly for
            // another room, is dropped instead of being parsed.
            if (m_LastConnect != null) {
                m_LastConnect.setDelegate(null);
                m_LastConnect = null;
            }

            JSONObject requestJSON = new JSONObject();
            try {
                requestJSON.put("lat", m_LastLocation.latitude);
                requestJSON.put("lon", m_LastLocation.longitude);
                // Newest cached message period for the current room, so the server reply can be
                // limited to newer messages.
                requestJSON.put("period", getLastPeriod());
                // JSONObject.put with a null value stores no key, so in the common chat neither
                // placeId nor userId is sent.
                requestJSON.put("placeId", m_Session.placeId);
                requestJSON.put("userId", m_Session.privateId);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a stored session, a fixed id made of zeros goes into the path, so the ping
            // is still sent.
            String sessionId = LorvaBexCityChatSession.getInstance(this).getSession();
            if (sessionId == null) {
                sessionId = "00000000-0000-0000-0000-000000000000";
            }

            m_LastConnect = new LorvaBexCityChatConnector(this);
            m_LastConnect.setDelegate(this);
            m_LastConnect.setMethod(String.format("ping/%s", sessionId));
            supportExecuteAsyncTask(m_LastConnect, requestJSON);
        } else {
            // Nothing is sent until a location is known; the next timer tick tries again.
            Log.d(TAG, "Location is null");
        }
    }

    /**
     * A private conversation takes precedence over a place room, and the common chat always sends
     * 0.
     */
    private long getLastPeriod() {
        if (m_Session.privateId != null) {
            return LorvaBexChatMessage.selectLastPeriod(m_Database, m_Session.privateId);
        } else if (m_Session.placeId != null) {
            return LorvaBexChatMessage.selectLastPeriod(m_Database, m_Session.placeId);
        } else {
            return 0;
        }
    }

    private void loadStatuses() {
        // One listener is shared by all icons; setStatus reads the clicked icon's tag to learn
        // which status was picked.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setStatus(v);
            }
        };

        // Icons are built from the cached status table, each tagged with its status Id and hidden
        // until its image loads, so a status whose image fails to load never appears.
        LorvaBexChatStatus statuses[] = LorvaBexChatStatus.select(m_Database);
        for (LorvaBexChatStatus status : statuses) {
            final ImageView imageView = new ImageView(this);

            imageView.setTag(status.Id);
            imageView.setImageResource(R.drawable.ic_status_empty);
            imageView.setVisibility(View.GONE);
            imageView.setClickable(true);
            imageView.setOnClickListener(listener);
            imageView.setLayoutParams(new FlowLayout.LayoutParams(getPX(25), getPX(25)));

            Picasso.with(this)
                    .load(status.image)
                    .into(imageView, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                        }
                    });

            m_FlowLayoutStatuses.addView(imageView);
        }
    }

    private void loadMessagesFromCache() {
        // The place room is checked before a private conversation. In the common chat nothing is
        // loaded, because its list is filled only from ping replies.
        if (m_Session.placeId != null) {
            LorvaBexChatMessage messages[] = LorvaBexChatMessage.select(m_Database, m_Session.placeId, m_MessageLimit);
            m_MessageCount = LorvaBexChatMessage.count(m_Database, m_Session.placeId);
            m_MessagesAdapter.replaceMessages(messages);
            // Redraws the users list so the highlighted row matches the current private partner.
            m_UsersAdapter.notifyDataSetChanged();
        } else if (m_Session.privateId != null) {
            LorvaBexChatMessage messages[] = LorvaBexChatMessage.select(m_Database, m_Session.privateId, m_MessageLimit);
            m_MessageCount = LorvaBexChatMessage.count(m_Database, m_Session.privateId);
            m_MessagesAdapter.replaceMessages(messages);
            m_UsersAdapter.notifyDataSetChanged();
        }
    }

    public void commonChat(View view) {
        // The common chat has no cache paging, so the limit is simply reset to 100.
        m_MessageLimit = 100;

        // True when already in the common chat; then the visible list is kept and only a ping is
        // sent.
        boolean same = m_Session.placeId == null && m_Session.privateId == null;

        m_Session.placeId = null;
        m_Session.privateId = null;

        m_ButtonPrivateRoom.setSelected(false);
        m_ButtonCommonChat.setSelected(true);

        m_UsersAdapter.notifyDataSetChanged();

        if (!same) {
            // The list is emptied instead of loaded from the cache, and the next ping reply fills
            // it.
            m_MessagesAdapter.clearMessages();
            m_ProcessIndicator.setVisibility(View.VISIBLE);
        }

        requestChat();
    }

    public void privateRoom(View view) {
        // True when the place room is already open, so the cache is not reloaded.
        boolean same = m_Session.placeId != null && m_Session.placeId == m_PlaceId;

        m_Session.placeId = m_PlaceId;
        m_Session.privateId = null;

        m_ButtonPrivateRoom.setSelected(true);
        m_ButtonCommonChat.setSelected(false);

        // The users list is emptied here and refilled through setList when the next ping reply is
        // parsed.
        m_UsersAdapter.clear();

        if (!same) {
            m_MessageLimit = 100;
            loadMessagesFromCache();
            m_ProcessIndicator.setVisibility(View.VISIBLE);
        }

        requestChat();
    }

    public void send(View view) {
        InputMethodManager methodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard using the focused view's window token before the text is read.
        methodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

        String text = m_EditTextMessage.getText().toString().trim();
        // The text is trimmed first, so a message made only of whitespace is never sent.
        if (text == null || text.length() == 0) {
            return;
        }

        // Input stays disabled until m_SendCallback re-enables it, which prevents a second send
        // while one is in flight.
        m_EditTextMessage.setEnabled(false);
        m_ButtonSend.setEnabled(false);

        JSONObject json = new JSONObject();
        try {
            // Before the first location fix the message goes without coordinates.
            if (m_LastLocation != null) {
                json.put("lat", m_LastLocation.latitude);
                json.put("lon", m_LastLocation.longitude);
            }
            // Same fields as a ping plus the text, so the reply carries new messages just as a
            // ping reply does.
            json.put("period", getLastPeriod());
            json.put("placeId", m_Session.placeId);
            json.put("userId", m_Session.privateId);
            json.put("text", text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String sessionId = LorvaBexCityChatSession.getInstance(this).getSession();
        if (sessionId == null) {
            sessionId = "00000000-0000-0000-0000-000000000000";
        }

        LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector(this);
        // Uses m_SendCallback rather than this, and is not kept in m_LastConnect, so a following
        // ping does not detach it.
        connector.setDelegate(m_SendCallback);
        connector.setMethod(String.format("say/%s", sessionId));
        supportExecuteAsyncTask(connector, json);
    }

    public void messageClick(LorvaBexChatMessage message) {
        if (message == null) {
            return;
        }

        // Silently does nothing when the message, its cached sender or the sender's name is
        // missing.
        LorvaBexChatUser user = message.getSender(m_Database);
        if (user == null) {
            return;
        }

        String name = user.name;
        if (name == null || name.length() == 0) {
            return;
        }

        // Appends "Name, " to the draft and puts the cursor at its end. Example: the draft "hi "
        // with sender "Name" becomes "hi Name, ".
        String text = m_EditTextMessage.getText().toString();
        if (text == null || text.length() == 0) {
            text = name + ", ";
        } else {
            text = text + name + ", ";
        }

        m_EditTextMessage.setText(text);
        m_EditTextMessage.setSelection(text.length());
    }

    public void messageAction(final LorvaBexChatMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_select_action);
        // Item 0 of the message_action array copies the text and item 1 opens the report dialog;
        // any other index does nothing.
        builder.setItems(R.array.message_action, new DialogInterface.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        // Honeycomb and later use ClipData; older releases fall back to the
                        // text-only android.text.ClipboardManager.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("Message Text", message.text);
                            clipboard.setPrimaryClip(clip);
                        } else {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(message.text);
                        }
                        break;
                    case 1:
                        messageReport(message);
                        break;
                }
            }
        });
        builder.create().show();
    }

    private void messageReport(final LorvaBexChatMessage message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_report_reason);
        builder.setItems(R.array.message_action_report, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the same array the dialog was built from, so "which" indexes the chosen
                // reason text and the text itself is sent.
                String reasons[] = getResources().getStringArray(R.array.message_action_report);
                String reason = reasons[which];

                try {
                    String sessionId = LorvaBexCityChatSession.getInstance(CityChatActivity.this).getSession();
                    // Without a session the report cannot be sent, and the screen closes instead.
                    if (sessionId == null) {
                        CityChatActivity.this.finish();
                        return;
                    }

                    JSONObject json = new JSONObject();
                    json.put("messageId", message.Id);
                    json.put("reason", reason);

                    LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector(CityChatActivity.this);
                    connector.setMethod(String.format("report/%s", sessionId));
                    // The report reply is ignored both on success and on failure.
                    connector.setDelegate(new LorvaBexRequestCallback() {
                        @Override
                        public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {

                        }

                        @Override
                        public void onRequestStarted(AsyncTask<?, ?, ?> task) {

                        }

                        @Override
                        public void onRequestError(AsyncTask<?, ?, ?> task, Exception e) {

                        }
                    });
                    supportExecuteAsyncTask(connector, json);

                    // Confirms as soon as the request is queued, not when the server answers.
                    Toast.makeText(CityChatActivity.this, R.string.text_report_sent, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.create().show();
    }

    public void changeStatus(View view) {
        // The status picker is only offered when the settings helper reports city chat mode; it
        // takes the place of the message field, and a second tap switches back.
        if (LorvaBexSettingsHelper.isCityChat(this)) {
            if (m_EditTextMessage.getVisibility() == View.VISIBLE) {
                m_EditTextMessage.setVisibility(View.GONE);
                m_FlowLayoutStatuses.setVisibility(View.VISIBLE);
            } else {
                m_EditTextMessage.setVisibility(View.VISIBLE);
                m_FlowLayoutStatuses.setVisibility(View.GONE);
            }
        }
    }

    public void setStatus(View view) {
        // The tag was set to the status Id in loadStatuses and is parsed back from its string
        // form.
        long id = Long.parseLong(view.getTag().toString());

        // The choice is stored and the own icon updated before the server answers, so the icon
        // changes even if the request fails.
        m_Preferences.edit().putLong("ru.lorvabex.citychat.PROPERTY_SESSION_STATUSID", id).commit();
        updateStatus();

        try {
            String sessionId = LorvaBexCityChatSession.getInstance(this).getSession();
            if (sessionId == null) {
                // A missing session falls back to the same fixed zero id as pings.
                sessionId = "00000000-0000-0000-0000-000000000000";
            }

            JSONObject json = new JSONObject();
            json.put("statusId", id);

            LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector(this);
            connector.setDelegate(new LorvaBexRequestCallback() {
                @Override
                public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
                    try {
                        JSONObject json = new JSONObject(result);
                        String xResult = json.getString("result");
                        // Same result protocol as pings; on success the "settings" object in the
                        // reply is imported into the local settings.
                        if (xResult.equalsIgnoreCase("error")) {
                            Toast.makeText(CityChatActivity.this, json.getString("result_text"), Toast.LENGTH_SHORT).show();
                            LorvaBexCityChatSession.getInstance(CityChatActivity.this).reset();
                            CityChatActivity.this.finish();
                        } else if (xResult.equalsIgnoreCase("warning")) {
                            Log.d(TAG, json.getString("result_text"));
                        } else {
                            JSONObject settings = json.getJSONObject("settings");
                            LorvaBexCityChatSettings.importSettings(CityChatActivity.this, settings);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onRequestStarted(AsyncTask<?, ?, ?> task) {

                }

                @Override
                public void onRequestError(AsyncTask<?, ?, ?> task, Exception e) {
                    // On a network failure only a log line is written; the locally stored status
                    // stays.
                    Log.d(TAG, "Status is not set");
                }
            });

            connector.setMethod(String.format("setStatus/%s", sessionId));
            supportExecuteAsyncTask(connector, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Closes the picker and shows the message field again right after a status is picked.
        m_EditTextMessage.setVisibility(View.VISIBLE);
        m_FlowLayoutStatuses.setVisibility(View.GONE);
    }

    private void playPrivateSound() {
        // Private alerts are on by default. They run on a separate thread and respect the ringer
        // mode: vibrate mode vibrates, normal mode plays a sound, and silent mode does nothing.
        if (m_Preferences.getBoolean("ru.lorvabex.citychat.PROPERTY_SETTINGS_SOUNDS_PRIVATE", true)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_VIBRATE:
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            // Vibrate pattern: wait 0 ms, vibrate 250 ms, pause 250 ms, vibrate
                            // 250 ms; the repeat index -1 plays it once.
                            long pattern[] = {
                                    0,
                                    250,
                                    250,
                                    250
                            };
                            vibrator.vibrate(pattern, -1);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            MediaPlayer player = MediaPlayer.create(CityChatActivity.this, R.raw.message);
                            // Playback volume is the system stream's current level divided by its
                            // maximum. Example: level 3 of 7 gives about 0.43, and level 0 gives
                            // silence.
                            float maxNotification = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                            float currentNotification = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                            float notifyVolume = currentNotification / maxNotification;
                            Log.d(TAG, String.format("Volume: %f", notifyVolume));
                            player.setVolume(notifyVolume, notifyVolume);
                            // Each play creates its own MediaPlayer, which is released when
                            // playback completes.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            player.start();
                            break;
                    }
                }
            });
            thread.start();
        }
    }

    private void playPublicSound() {
        // Same alert as playPrivateSound but off by default; addMessages triggers it for new
        // messages in the common chat.
        if (m_Preferences.getBoolean("ru.lorvabex.citychat.PROPERTY_SETTINGS_SOUNDS_PUBLIC", false)) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int ringerMode = audioManager.getRingerMode();
                    switch (ringerMode) {
                        case AudioManager.RINGER_MODE_VIBRATE:
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            long pattern[] = {
                                    0,
                                    250,
                                    250,
                                    250
                            };
                            vibrator.vibrate(pattern, -1);
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            MediaPlayer player = MediaPlayer.create(CityChatActivity.this, R.raw.message);
                            float maxNotification = audioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);
                            float currentNotification = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
                            float notifyVolume = currentNotification / maxNotification;
                            Log.d(TAG, String.format("Volume: %f", notifyVolume));
                            player.setVolume(notifyVolume, notifyVolume);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            player.start();
                            break;
                    }
                }
            });
            thread.start();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        super.onConnected(bundle);
        // High accuracy updates every 15 s, at most every 5 s, and only after a move of at least
        // 10 m.
        LocationRequest locationRequest = new LocationRequest()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setSmallestDisplacement(10f)
                .setInterval(15000)
                .setFastestInterval(5000);

        m_LocationHelper.startLocationUpdates(locationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // Only the position is stored; the next ping, timed or triggered, sends it.
        m_LastLocation = new LatLng(location.getLatitude(), location.getLongitude());
    }

    @Override
    public void onRequestStarted(AsyncTask<?, ?, ?> task) {

    }

    @Override
    public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
        // "error" shows the server text, resets the session and closes the screen, and "warning"
        // is only logged. Any other result is parsed off the UI thread by ResponseParserTask.
        try {
            JSONObject json = new JSONObject(result);
            String xResult = json.getString("result");
            if (xResult.equalsIgnoreCase("error")) {
                Toast.makeText(CityChatActivity.this, json.getString("result_text"), Toast.LENGTH_SHORT).show();
                LorvaBexCityChatSession.getInstance(CityChatActivity.this).reset();
                CityChatActivity.this.finish();
            } else if (xResult.equalsIgnoreCase("warning")) {
                Log.d(TAG, json.getString("result_text"));
            } else {
                supportExecuteAsyncTask(new ResponseParserTask(), new JSONObject[] { json });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ping failures are ignored; the next timer tick simply pings again.
     */
    @Override
    public void onRequestError(AsyncTask<?, ?, ?> task, Exception e) {

    }

    /**
     * Shows the nearby users from the latest ping reply; each row's id is the user Id, which the
     * click listener turns into the private partner.
     */
    private class UsersListAdapter extends BaseAdapter {

        private final LayoutInflater m_Inflater;
        /**
         * Null until the first reply, and set back to null by clear; every accessor treats null as
         * an empty list.
         */
        private LorvaBexChatUser m_List[];

        public UsersListAdapter(Context context) {
            m_Inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            m_List = null;
            notifyDataSetChanged();
        }

        public void setList(LorvaBexChatUser list[]) {
            m_List = list;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            if (m_List == null) { return 0; } else { return m_List.length; }
        }

        @Override
        public Object getItem(int position) {
            if (m_List == null) { return null; } else { return m_List[position]; }
        }

        @Override
        public long getItemId(int position) {
            if (m_List == null) { return -1L; } else { return m_List[position].Id; }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                rowView = m_Inflater.inflate(R.layout.row_chat_user, parent, false);
            }

            final LorvaBexAvatarView avatarView = (LorvaBexAvatarView)rowView.findViewById(R.id.avatarView);
            TextView textViewBadge = (TextView)rowView.findViewById(R.id.textViewBadge);
            final ImageView imageViewStatus = (ImageView)rowView.findViewById(R.id.imageViewStatus);

            LorvaBexChatUser user = (LorvaBexChatUser)getItem(position);

            avatarView.setUser(user);

            // The status icon comes from the cache by the user's statusId, is shown only after its
            // image loads, and is hidden when there is none.
            LorvaBexChatStatus status = user.getStatus(m_Database);

            if (status == null) {
                imageViewStatus.setVisibility(View.GONE);
            } else {
                Picasso
                    .with(CityChatActivity.this)
                    .load(status.image)
                    .into(imageViewStatus, new Callback() {
                        @Override
                        public void onSuccess() {
                            imageViewStatus.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            imageViewStatus.setVisibility(View.GONE);
                        }
                    });
            }

            // The badge shows the count the reply gave for this user under "privates" and is
            // hidden at 0.
            if (user.privates > 0) {
                textViewBadge.setText(String.valueOf(user.privates));
                textViewBadge.setVisibility(View.VISIBLE);
            } else {
                textViewBadge.setVisibility(View.GONE);
            }

            // The row of the current private partner gets the selected background.
            if (user != null && m_Session.privateId != null && m_Session.privateId.equals(user.Id)) {
                rowView.setBackgroundResource(R.drawable.row_white_middle_selected);
            } else {
                rowView.setBackgroundResource(R.drawable.row_white_middle);
            }

            return rowView;
        }
    }

    /**
     * Shows the current room's messages oldest first, with an optional "load more" header row at
     * position 0. Positions are shifted by one whenever hasHeader is true.
     */
    private class MessagesListAdapter extends BaseAdapter {

        /**
         * The three view types let the list recycle header, image and text rows separately;
         * getViewTypeCount returns 3 to match.
         */
        private final static int TYPE_HEADER = 0;
        private final static int TYPE_MESSAGE = 1;
        private final static int TYPE_IMAGE = 2;

        private final LayoutInflater m_Inflater;
        private final ArrayList<LorvaBexChatMessage> m_List;
        private final DateFormat m_DateFormat;

        public MessagesListAdapter(Context context) {
            m_Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            m_List = new ArrayList<LorvaBexChatMessage>();
            m_DateFormat = SimpleDateFormat.getDateTimeInstance();
        }

        public void clearMessages() {
            m_List.clear();
            notifyDataSetChanged();
        }

        /**
         * Merges a ping reply into the list, skipping messages whose Id is already present, so
         * overlapping replies never show duplicates.
         */
        public void addMessages(LorvaBexChatMessage messages[]) {
            boolean added = false;
            // auto is true when the list was empty, as on the first reply after entering the
            // common chat.
            boolean auto = m_List.size() == 0;
            int position = m_ChatList.getLastVisiblePosition();
            // Measured before adding, so the list follows new messages only if the user was
            // already looking at the last row.
            boolean needScroll = position == m_List.size() - 1;

            // Walks the array from its last element to its first, appending each new message, so
            // the array's last element is added first.
            for (int i = messages.length - 1; i > -1; i--) {
                LorvaBexChatMessage msg = messages[i];

                boolean match = false;

                // Linear search by Id, with null Ids matching each other; the cost grows with list
                // size times reply size.
                for (LorvaBexChatMessage pMsg : m_List) {
                    if (pMsg.Id == null ? msg.Id == null : pMsg.Id.equals(msg.Id)) {
                        match = true;
                        break;
                    }
                }

                if (!match) {
                    m_List.add(msg);
                    added = true;
                }
            }

            notifyDataSetChanged();

            // The list scrolls smoothly after an update, but jumps directly on the first fill.
            if (needScroll && !auto) {
                m_ChatList.smoothScrollToPosition(getCount() - 1);
            } else if (needScroll && auto) {
                m_ChatList.setSelection(getCount() - 1);
            }

            // The public alert sounds only for new messages in the common chat, and not on the
            // first fill.
            if (added && !auto && m_Session.placeId == null && m_Session.privateId == null) {
                playPublicSound();
            }
        }

        /**
         * Replaces the list with a cache load, reversing the array's order just as addMessages
         * does, and jumps to the last row.
         */
        public void replaceMessages(LorvaBexChatMessage messages[]) {
            m_List.clear();

            for (int i = messages.length - 1; i > -1; i--) {
                LorvaBexChatMessage msg = messages[i];
                m_List.add(msg);
            }

            notifyDataSetChanged();
            m_ChatList.setSelection(getCount() - 1);
        }

        // A "load more" header row is shown when the cache holds more messages than the current limit
        private boolean hasHeader() {
            return (m_Session.placeId != null || m_Session.privateId != null)
                && m_MessageCount > m_MessageLimit;
        }

        @Override
        public int getCount() {
            int hCount = 0;
            if (hasHeader()) {
                hCount = 1;
            }
            return m_List.size() + hCount;
        }

        @Override
        public Object getItem(int position) {
            // With a header, position 0 becomes -1 and maps to null; message positions move down
            // by one.
            if (hasHeader()) {
                position--;
            }
            return position == -1 ? null : m_List.get(position);
        }

        @Override
        public long getItemId(int position) {
            if (hasHeader()) {
                position--;
            }
            // The header row reports id -1, which the click listeners use to recognise it.
            return position == -1 ? -1L : m_List.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            if (hasHeader()) {
                position--;
            }

            if (position == -1) {
                rowView = getHeaderView(parent, convertView);
            } else {
                LorvaBexChatMessage message = m_List.get(position);
                // A recycled row can be reused without checking its layout, because
                // getItemViewType keeps image and text rows in separate pools.
                if (rowView == null) {
                    if ("image".equalsIgnoreCase(message.type)) {
                        rowView = m_Inflater.inflate(R.layout.row_chat_image, parent, false);
                    } else {
                        rowView = m_Inflater.inflate(R.layout.row_chat_message, parent, false);
                    }
                }

                final LorvaBexAvatarView avatarView = (LorvaBexAvatarView) rowView.findViewById(R.id.avatarView);
                TextView textViewMessage = (TextView) rowView.findViewById(R.id.textViewMessage);
                ImageView imageViewImage = (ImageView) rowView.findViewById(R.id.imageViewMessage);
                TextView textViewPeriod = (TextView) rowView.findViewById(R.id.textViewPeriod);
                TextView textViewDistance = (TextView) rowView.findViewById(R.id.textViewDistance);

                // The sender is looked up in the users cache that ResponseParserTask fills.
                avatarView.setUser(message.getSender(m_Database));

                if (textViewMessage != null) {
                    textViewMessage.setText(message.text);
                }

                // Only image rows have this view; for them the message text holds the image URL,
                // which is loaded into the row and opened on a tap.
                if (imageViewImage != null) {
                    final String imageUrl = message.text;
                    Picasso
                            .with(CityChatActivity.this)
                            .load(message.text)
                            .placeholder(R.drawable.img_empty_avatar)
                            .error(R.drawable.img_empty_avatar)
                            .into(imageViewImage);

                    imageViewImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(imageUrl)));
                        }
                    });
                }

                // message.period is in Unix seconds, matching the conversion to Date below.
                long now = System.currentTimeMillis() / 1000;
                long diff = now - message.period;

                // Example: a diff of 150 s shows 2 minutes ago, 7300 s shows 2 hours ago, and
                // 90000 s shows the full date and time.
                if (diff < 60) {
                    textViewPeriod.setText(R.string.text_moment_ago);
                } else if (diff < 3600) {
                    textViewPeriod.setText(getString(R.string.text_minutes_ago, diff / 60));
                } else if (diff < 86400) {
                    textViewPeriod.setText(getString(R.string.text_hours_ago, diff / 3600));
                } else {
                    Date dt = new Date(message.period * 1000);
                    String strDate = m_DateFormat.format(dt);
                    textViewPeriod.setText(strDate);
                }

                if (m_LocalUser.Id.equals(message.senderId)) {
                    rowView.setBackgroundResource(R.drawable.row_chat_mymessage);
                } else {
                    rowView.setBackgroundResource(R.drawable.row_transparent_middle);
                }

                // No distance is shown for own messages or when the reply gave 0.
                if (m_LocalUser.Id.equals(message.senderId) || message.distance == 0) {
                    textViewDistance.setText(null);
                } else {
                    textViewDistance.setText(getString(R.string.text_d_meters, (int) message.distance));
                }
            }

            return rowView;
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeader()) {
                position--;
            }

            // Header first; otherwise the "image" type gives TYPE_IMAGE and every other type gives
            // TYPE_MESSAGE.
            return position == -1 ? TYPE_HEADER : "image".equalsIgnoreCase(m_List.get(position).type) ? TYPE_IMAGE : TYPE_MESSAGE;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        private View getHeaderView(ViewGroup parent, View convertView) {
            return convertView == null ? m_Inflater.inflate(R.layout.row_chat_header, parent, false) : convertView;
        }
    }

    /**
     * Turns a successful ping or say reply into cached users and messages off the UI thread, then
     * hands them to both adapters.
     */
    private class ResponseParserTask extends AsyncTask<JSONObject, Void, Object[]> {

        private Long m_LocalUserId;

        @Override
        protected void onPreExecute() {
            // Read on the UI thread before the work starts, so the radar loop can skip the local
            // user.
            m_LocalUserId = m_Preferences.getLong("ru.lorvabex.citychat.PROPERTY_USER_ID", 0);
        }

        @Override
        protected Object[] doInBackground(JSONObject... params) {
            try {
                JSONObject json = params[0];
                // "radar" and "chat" are required, and their absence makes the task return null;
                // "privates" is optional.
                JSONArray radar = json.getJSONArray("radar");
                JSONArray chat = json.getJSONArray("chat");
                JSONObject privates = json.optJSONObject("privates");

                ArrayList<LorvaBexChatUser> radarUsers = new ArrayList<LorvaBexChatUser>(radar.length());
                for (int i = 0; i < radar.length(); i++) {
                    JSONObject user = radar.getJSONObject(i);
                    // The local user is left out of the radar list.
                    if (m_LocalUserId != user.getLong("user_id")) {
                        double distance = user.getDouble("distance");
                        long userId = user.getLong("user_id");
                        String avatarURL= user.getString("avatar_path");
                        String userName= user.getString("user_name");
                        // optLong gives 0 when a user has no status, and updateStatus-style
                        // lookups then find nothing.
                        long statusId = user.optLong("status_id");
                        // Each radar user is inserted or updated in the users cache, and the
                        // returned object gets this reply's distance, status and badge count.
                        LorvaBexChatUser tmp = LorvaBexChatUser.insertOrUpdate(m_Database, userId, avatarURL, userName);
                        tmp.distance = distance;
                        tmp.statusId = statusId;
                        radarUsers.add(tmp);

                        // "privates" maps user ids as strings to a count; users absent from it get
                        // 0 and show no badge.
                        if (privates != null && privates.has(String.valueOf(userId))) {
                            tmp.privates = privates.getInt(String.valueOf(userId));
                        } else {
                            tmp.privates = 0;
                        }
                    }
                }

                // Sorted by the users' own ordering before display.
                Collections.sort(radarUsers);

                ArrayList<LorvaBexChatMessage> messages = new ArrayList<LorvaBexChatMessage>(chat.length());
                for (int i = 0; i < chat.length(); i++) {
                    JSONObject msg = chat.getJSONObject(i);
                    long userId = msg.getLong("user_id");
                    String avatarURL = msg.getString("avatar_path");
                    // optString gives an empty string for a missing name, and messageClick then
                    // does nothing for that sender.
                    String userName = msg.optString("user_name");
                    // The sender is cached before the message is inserted, so getSender can find
                    // it when the row is drawn.
                    LorvaBexChatUser.insertOrUpdate(m_Database, userId, avatarURL, userName);

                    LorvaBexChatMessage tmp = new LorvaBexChatMessage(msg.getLong("id"));
                    tmp.period = msg.getLong("period_date");
                    tmp.senderId = msg.getLong("user_id");
                    tmp.text = msg.getString("text");
                    tmp.type = msg.getString("type");

                    if (msg.has("place"))
                        tmp.place = msg.getString("place");

                    if (msg.has("private_id"))
                        tmp.privateId = msg.getLong("private_id");

                    tmp.distance = msg.getDouble("distance");

                    // Each message is stored so later cache loads and getLastPeriod see it.
                    LorvaBexChatMessage.insert(m_Database, tmp);
                    messages.add(tmp);
                }

                // Index 0 holds the users and index 1 the messages, the order onPostExecute casts
                // them back in.
                Object result[] = new Object[2];
                result[0] = radarUsers.toArray(new LorvaBexChatUser[0]);
                result[1] = messages.toArray(new LorvaBexChatMessage[0]);

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                // Any parse or database error yields null for the whole reply, so nothing from it
                // is shown.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object[] result) {
            // A null result throws here and is caught, leaving both lists as they were.
            try {
                m_UsersAdapter.setList((LorvaBexChatUser[])result[0]);
                m_MessagesAdapter.addMessages((LorvaBexChatMessage[])result[1]);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The spinner is hidden whether or not the reply could be used.
                m_ProcessIndicator.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receives ACTION_REFRESH local broadcasts while the screen is resumed, plays the
     * private-message alert and pings at once.
     */
    private class RefreshBroadcastReciever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            playPrivateSound();
            requestChat();
        }
    }
}
