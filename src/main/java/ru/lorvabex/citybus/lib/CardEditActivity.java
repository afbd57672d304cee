/*
 * Edits one stored transport card or creates a new one. The intent's card id, or -1 when none was
 * passed, picks the row loaded on each resume, and the menu's save action validates the form and
 * writes it back. onResume opens a writable database that onPause closes, so saving relies on
 * happening between the two. Any validation failure shows a toast and keeps the screen open. A new
 * card is inserted first and then updated with every field, after which the card cache is cleared
 * and the screen closes.
 */
package ru.lorvabex.citybus.lib;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.data.LorvaBexTransportCard;

public class CardEditActivity extends LorvaBexActivity {
    /**
     * Intent key for the row id of the card to edit; when it is absent onResume reads -1, which
     * leads to creating a new card.
     */
    public static final String EXTRA_CARD_ID = "ru.lorvabex.citybus.EXTRA_CARD_ID";

    private CheckBox m_CheckBoxIsPrimary;
    private EditText m_EditTextName;
    private EditText m_EditTextNumber;
    private EditText m_EditTextCorrection;
    private EditText m_EditTextCorrectionTrips;
    private LorvaBexTransportCard m_CurrentCard;
    private SQLiteDatabase m_Database;
    private LorvaBexDatabaseHelper m_DatabaseHelper;
    private boolean m_IsCardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_IsModal = false;
        setContentView(R.layout.activity_card_edit);

        // The label is used only as a typeface source: its typeface is copied to every input so
        // the form matches it.
        TextView labelTextView = (TextView) findViewById(R.id.textViewLabel);

        m_EditTextCorrection = (EditText) findViewById(R.id.editTextCorrection);
        m_EditTextCorrectionTrips = (EditText) findViewById(R.id.editTextCorrectionTrips);
        m_EditTextName = (EditText) findViewById(R.id.editTextName);
        m_EditTextNumber = (EditText) findViewById(R.id.editTextNumber);
        m_CheckBoxIsPrimary = (CheckBox) findViewById(R.id.checkBoxPrimary);

        m_EditTextCorrection.setTypeface(labelTextView.getTypeface());
        m_EditTextCorrectionTrips.setTypeface(labelTextView.getTypeface());
        m_EditTextName.setTypeface(labelTextView.getTypeface());
        m_EditTextNumber.setTypeface(labelTextView.getTypeface());
        m_CheckBoxIsPrimary.setTypeface(labelTextView.getTypeface());

        // Defaults for a new card; the first onResume replaces them for an existing card.
        m_EditTextCorrection.setText("0");
        m_EditTextCorrectionTrips.setText("0");
        setupActionBar();

        m_DatabaseHelper = LorvaBexDatabaseHelper.getInstance(this);
        // Restored fields already hold what the user typed before the screen was recreated.
        m_IsCardShown = savedInstanceState != null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fresh writable handle on each resume, since onPause closes and nulls the previous one;
        // saveCard works on this handle.
        m_Database = m_DatabaseHelper.getWritableDatabase();

        // -1 is the fallback when no id was passed, as when the card list opens the editor from
        // its add action.
        long cardId = getIntent().getLongExtra(EXTRA_CARD_ID, -1);

        m_CurrentCard = LorvaBexTransportCard.select(m_Database, cardId);

        // Stays null for a new card; saveCard then inserts a row before updating it. The stored card
        // fills the fields only once, so a later resume keeps the user's unsaved edits.
        if (m_CurrentCard != null && !m_IsCardShown) {
            m_EditTextCorrection.setText(String.valueOf(m_CurrentCard.Correction));
            m_EditTextCorrectionTrips.setText(String.valueOf(m_CurrentCard.CorrectionTrips));
            m_EditTextName.setText(String.valueOf(m_CurrentCard.Name));
            m_EditTextNumber.setText(String.valueOf(m_CurrentCard.Number));
            m_CheckBoxIsPrimary.setChecked(m_CurrentCard.IsPrimary);
        }
        m_IsCardShown = true;

        // Selects the whole name so that typing replaces it at once.
        m_EditTextName.selectAll();
    }

    @Override
    protected void onPause() {
        // Pairs with the open in onResume; the null check covers a pause that happens before any
        // resume opened the database.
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
        getMenuInflater().inflate(R.menu.card_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        // Saving either finishes the activity or leaves it open with a toast; either way the item
        // counts as handled.
        if (id == R.id.action_save) {
            saveCard();

            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Reads the form and checks it in nested steps, stopping at the first failure with a toast;
     * only full success stores the card and closes the screen. Example: number "1234567890123456",
     * correction "12,5" and empty trips give correction 12.5f and correctionTrips 0f.
     */
    private void saveCard() {
        String name = m_EditTextName.getText().toString();
        String number = m_EditTextNumber.getText().toString();
        String correctionString = m_EditTextCorrection.getText().toString();
        String correctionTripsString = m_EditTextCorrectionTrips.getText().toString();
        float correction = 0f;
        float correctionTrips = 0f;
        boolean isPrimary = m_CheckBoxIsPrimary.isChecked();

        if (number != null) {
            // Exactly 16 or exactly 12 digits pass; 13 digits, spaces or dashes fall through to
            // the card-number toast at the end of the method.
            if (number.matches("^\\d{16}$") || number.matches("^\\d{12}$")) {
                if (correctionString != null) {
                    // Empty means zero; otherwise whole digits with an optional fraction after one
                    // dot or comma, so "3" and "2,50" pass while "-1", ".5" and "1." fail.
                    if (TextUtils.isEmpty(correctionString) || Pattern.matches("^\\d+([.,]\\d+)?$", correctionString)) {
                        if (correctionTripsString != null) {
                            if (TextUtils.isEmpty(correctionTripsString) || Pattern.matches("^\\d+([.,]\\d+)?$", correctionTripsString)) {
                                // Do nothing.
                            } else {
                                Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                                return;
                            }
                        } else {
                            Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                            return;
                        }
                    } else {
                        Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                    return;
                }

                try {
                    // An empty string skips parsing and keeps the 0f default.
                    if (!TextUtils.isEmpty(correctionString)) {
                        // A comma is accepted as decimal separator.
                        correction = Float.parseFloat(correctionString.replace(',', '.'));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                    return;
                }

                try {
                    if (!TextUtils.isEmpty(correctionTripsString)) {
                        correctionTrips = Float.parseFloat(correctionTripsString.replace(',', '.'));
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    Toast.makeText(this, R.string.text_incorrect_number_format, Toast.LENGTH_SHORT).show();

                    return;
                }

                // A blank name falls back to the default card title string.
                if (name == null || TextUtils.isEmpty(name)) {
                    name = getString(R.string.text_card);
                }

                // m_CurrentCard is null only for a card that has not been stored yet, so the
                // insert runs at most once per saved card.
                if (m_CurrentCard == null) {
                    m_CurrentCard = LorvaBexTransportCard.insert(m_Database, name, number);
                    // A number already stored adds no row (id -1): nothing is saved, the screen stays.
                    if (m_CurrentCard.Id == -1) {
                        m_CurrentCard = null;
                        Toast.makeText(this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                // Insert receives only the name and number; the corrections and the primary flag
                // reach the database through the update that follows, for new cards too.
                m_CurrentCard.Correction = correction;
                m_CurrentCard.CorrectionTrips = correctionTrips;
                m_CurrentCard.IsPrimary = isPrimary;
                m_CurrentCard.Name = name;
                m_CurrentCard.Number = number;

                LorvaBexTransportCard.update(m_Database, m_CurrentCard);
                // Cleared after the update so that the cache does not keep the card as it was
                // before this save.
                LorvaBexTransportCard.clearCache();

                finishWithAnimation();
            } else {
                Toast.makeText(this, R.string.text_enter_correct_card_number, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.text_enter_correct_card_number, Toast.LENGTH_SHORT).show();
        }
    }
}
