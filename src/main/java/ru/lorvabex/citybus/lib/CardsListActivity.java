/*
 * Manages the list of stored transport cards: each row shows its server balance minus the card's
 * local correction, a tap opens the card's history, and a long press or the edit icon leads to
 * editing or deleting. The database handle opened in onResume and closed in onPause serves balance
 * requests and deletions, while the load task opens a handle of its own. A failed balance request
 * installs an empty map so every row shows the no-data text. Adding and editing both go through
 * CardEditActivity, with a card id passed only when editing.
 */
package ru.lorvabex.citybus.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexTransportCard;
import ru.lorvabex.citybus.lib.helpers.LorvaBexIntentHelper;
import ru.lorvabex.citybus.lib.net.LorvaBexServerConnector;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Lists the stored cards and their balances from the server. onResume opens the database and
 * starts LorvaBexCardsLoadTask. Its result fills the list and then calls loadBalance. The server
 * reply is parsed off the main thread into a map from card number to state, which the adapter
 * uses.
 */
public class CardsListActivity extends LorvaBexActivity implements LorvaBexRequestCallback, AdapterView.OnItemClickListener {
    private static final String TAG = CardsListActivity.class.getSimpleName();

    private LorvaBexCardsAdapter m_Adapter;
    private ListView m_ListView;
    private View m_ProgressBar;
    private SQLiteDatabase m_Database;
    private LorvaBexDatabaseHelper m_DatabaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cards_list);

        m_Adapter = new LorvaBexCardsAdapter(this);
        m_ListView = (ListView) findViewById(R.id.listView);

        m_ListView.setAdapter(m_Adapter);

        m_ProgressBar = findViewById(R.id.progressBarProcessRoot);

        m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(this);

        setupActionBar();

        m_ListView.setOnItemClickListener(this);
        m_ListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
                // getItem returns null only before any data is loaded; in that case the long press
                // is not consumed.
                LorvaBexTransportCard card = (LorvaBexTransportCard) m_Adapter.getItem(position);
                boolean result = false;

                if (card != null) {
                    cardOptions(card);

                    result = true;
                }

                return result;
            }
        });

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayoutRoot);
        showAdvertising(frameLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Opened before loading because loadBalance and the delete action read m_Database after
        // the load task finishes.
        m_Database = m_DatabaseHelper.getWritableDatabase();

        // Shown while cards load; the load task's onPostExecute hides it.
        m_ProgressBar.setVisibility(ProgressBar.VISIBLE);

        loadData();
    }

    private void loadData() {
        LorvaBexCardsLoadTask async = new LorvaBexCardsLoadTask();

        // A new task is created on every load, since an AsyncTask instance can be executed only
        // once.
        supportExecuteAsyncTask(async, new Void[0]);
    }

    @Override
    protected void onPause() {
        if (m_Database != null) {
            if (m_Database.isOpen()) {
                m_Database.close();
            }
        }

        m_Database = null;

        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.cards_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        if (id == R.id.action_add) {
            // A null card opens the editor without an id, so it creates a new card.
            editCard(null);

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Sends every stored card number in one request to "v2/getCardBalance" with a body like
     * {"TransportCards": [numbers]}; the reply comes back through this activity's request
     * callbacks. It reads m_Database, so it must run while the activity is resumed; any failure
     * while building the request is only logged and no request is sent.
     */
    private void loadBalance() {
        try {
            JSONObject inParams = new JSONObject();
            JSONArray transportCards = new JSONArray();
            LorvaBexTransportCard[] cards = LorvaBexTransportCard.select(m_Database);

            for (LorvaBexTransportCard card : cards) {
                transportCards.put(card.Number);
            }

            inParams.put("TransportCards", transportCards);

            LorvaBexServerConnector connector = new LorvaBexServerConnector(this);

            connector.setDelegate(this);
            connector.setMethod("v2/getCardBalance");

            supportExecuteAsyncTask(connector, new JSONObject[]{inParams});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void editCard(LorvaBexTransportCard card) {
        Intent intent = new Intent(this, CardEditActivity.class);

        if (card != null) {
            intent.putExtra(CardEditActivity.EXTRA_CARD_ID, card.Id);
        }

        startActivityWithAnimation(intent);
    }

    /**
     * Item 0 of the card_actions array edits and item 1 deletes; any other index does nothing.
     */
    private void cardOptions(final LorvaBexTransportCard card) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setItems(R.array.card_actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        editCard(card);
                        break;
                    case 1:
                        // Deletes at once, then reloads the whole list, which also fetches
                        // balances again.
                        LorvaBexTransportCard.delete(m_Database, card.Id);

                        loadData();
                        break;
                    default:
                        break;
                }
            }
        });

        builder.setNegativeButton(R.string.text_cancel, null);

        AlertDialog alert = builder.create();

        alert.show();
    }

    @Override
    public void onRequestStarted(AsyncTask<?, ?, ?> task) {
        // Do nothing.
    }

    @Override
    public void onRequestSuccess(AsyncTask<?, ?, ?> task, String result) {
        try {
            LorvaBexCardsParseTask parseTask;
            JSONObject resultObject = new JSONObject(result);
            // The reply must hold an array under "TransportCards2"; bad JSON or a missing key is
            // only logged, and the rows keep their earlier balance map.
            JSONArray cards = resultObject.getJSONArray("TransportCards2");

            parseTask = new LorvaBexCardsParseTask();

            // Parsing runs off the main thread; the resulting map reaches the adapter in
            // onPostExecute.
            supportExecuteAsyncTask(parseTask, new JSONArray[]{cards});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestError(AsyncTask<?, ?, ?> task, Exception error) {
        // An empty map makes every row show the no-data text instead of an earlier balance.
        m_Adapter.setBalance(new HashMap<String, JSONObject>());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only cards the server returned a state for open the info screen; taps on the others do
        // nothing.
        JSONObject state = m_Adapter.getBalance(position);

        if (state != null) {
            Intent intent = LorvaBexIntentHelper.startCardInfoActivity(getContext(), state);

            startActivity(intent);
        }
    }

    private class LorvaBexCardsParseTask extends AsyncTask<JSONArray, Void, HashMap<String, JSONObject>> {
        @Override
        protected HashMap<String, JSONObject> doInBackground(JSONArray... params) {
            HashMap<String, JSONObject> balances = new HashMap<String, JSONObject>();

            try {
                JSONArray result = params[0];

                // Each entry is keyed by its "Number"; a later entry with the same number replaces
                // an earlier one, and an error stops the loop but keeps the entries already added.
                for (int i = 0; i < result.length(); i++) {
                    JSONObject card = result.getJSONObject(i);

                    balances.put(card.getString("Number"), card);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return balances;
        }

        @Override
        protected void onPostExecute(HashMap<String, JSONObject> result) {
            m_Adapter.setBalance(result);
        }
    }

    private class LorvaBexCardsLoadTask extends AsyncTask<Void, Void, LorvaBexTransportCard[]> {
        @Override
        protected LorvaBexTransportCard[] doInBackground(Void... params) {
            // Reads the database off the main thread, on a connection of its own, which onPause
            // does not close under the query.
            SQLiteDatabase database = getDatabaseHelper().getWritableDatabase();
            try {
                return LorvaBexTransportCard.select(database);
            } finally {
                // Closed in finally so the task's own handle is released even when the query
                // throws.
                database.close();
            }
        }

        @Override
        protected void onPostExecute(LorvaBexTransportCard[] result) {
            m_ProgressBar.setVisibility(ProgressBar.GONE);
            // The cards are shown before loadBalance runs, so rows appear at once with the no-data
            // text until balances arrive.
            m_Adapter.setData(result);

            loadBalance();
        }
    }

    private class LorvaBexCardsAdapter extends BaseAdapter {
        private final LayoutInflater m_LayoutInflater;
        private LorvaBexTransportCard[] m_Data;
        /**
         * Keyed by card number; starts empty, so rows show the no-data text before the first
         * reply.
         */
        private HashMap<String, JSONObject> m_Balance;

        public LorvaBexCardsAdapter(Context context) {
            m_LayoutInflater = getLayoutInflater();
            m_Balance = new HashMap<String, JSONObject>();
        }

        public void setData(LorvaBexTransportCard[] data) {
            m_Data = data;

            notifyDataSetChanged();
        }

        public void setBalance(HashMap<String, JSONObject> balance) {
            m_Balance = balance;

            notifyDataSetChanged();
        }

        /**
         * Needs setData to have run: the position indexes the cards array, and that card's number
         * looks up its server state.
         */
        public JSONObject getBalance(int position) {
            LorvaBexTransportCard card = m_Data[position];
            return m_Balance.get(card.Number);
        }

        @Override
        public int getCount() {
            return m_Data == null ? 0 : m_Data.length;
        }

        @Override
        public Object getItem(int position) {
            return m_Data == null ? null : m_Data[position];
        }

        @Override
        public long getItemId(int position) {
            return m_Data == null ? -1L : m_Data[position].Id.longValue();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View result;

            if (view == null) {
                result = m_LayoutInflater.inflate(R.layout.row_transport_card, parent, false);
            } else {
                result = view;
            }

            final LorvaBexTransportCard card = m_Data[position];
            TextView textViewName = (TextView) result.findViewById(R.id.textViewName);
            TextView textViewNumber = (TextView) result.findViewById(R.id.textViewNumber);
            TextView textViewBalance = (TextView) result.findViewById(R.id.textViewBalance);
            ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.progressBarProcess);
            ImageView buttonEdit = (ImageView) result.findViewById(R.id.imageButtonEdit);

            // The listener is set again on each bind, so a recycled row always edits the card it
            // currently shows.
            buttonEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editCard(card);
                }
            });

            textViewName.setText(card.Name);
            textViewNumber.setText(card.Number);

            if (m_Balance == null) {
                textViewBalance.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                textViewBalance.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }

            JSONObject state = m_Balance.get(card.Number);

            if (state == null) {
                textViewBalance.setText(R.string.text_no_data);
            } else {
                JSONArray accounts = state.optJSONArray("Accounts");

                if (accounts != null) {
                    ArrayList<String> balanceStrings = new ArrayList<String>();

                    for (int i = 0; i < accounts.length(); i++) {
                        JSONObject accountObject = accounts.optJSONObject(i);
                        double balance = accountObject.optDouble("Balance");
                        String cur = accountObject.optString("Currency");
                        String type = accountObject.optString("Type");
                        String name = accountObject.optString("Name");

                        // Local corrections are subtracted by account type: "money" accounts lose
                        // Correction, "te" accounts lose CorrectionTrips, and other types are
                        // shown as received. Example: Balance 150 with Correction 12.5 gives
                        // 137.5, printed as 138 by %.0f.
                        if (type.equalsIgnoreCase("money")) {
                            balance -= card.Correction;
                        } else if (type.equalsIgnoreCase("te")) {
                            balance -= card.CorrectionTrips;
                        }

                        // With several accounts each line is prefixed by the account name; a
                        // single account shows only amount and currency.
                        if (accounts.length() > 1) {
                            balanceStrings.add(String.format("%s: %.0f %s", name, balance, cur));
                        } else {
                            balanceStrings.add(String.format("%.0f %s", balance, cur));
                        }
                    }

                    // One line per account, joined with CR LF.
                    textViewBalance.setText(TextUtils.join("\r\n", balanceStrings));
                } else {
                    textViewBalance.setText(R.string.text_no_data);
                }
            }

            return result;
        }
    }
}
