/*
 * Moves a chat account between devices through a three-step server exchange driven by the action
 * bar's done item. When a user UUID is stored in preferences the activity runs in backup mode: it
 * sends the phone number, then the confirmation PIN, then exports local data and uploads the file.
 * Without a stored UUID it runs in restore mode: it sends the phone number, then posts the PIN and
 * downloads the backup file, imports it, and finally tells the server which UUID now holds it.
 * m_Step, the mode flag and the tokens returned by the server are shared across asynchronous
 * callbacks and saved with the instance state, so each step reads what the previous one stored.
 * Every JSON reply carries a result field, where error and warning show the server text and any
 * other value counts as success.
 */
package ru.lorvabex.citychat.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexActivity;
import ru.lorvabex.citychat.helpers.LorvaBexBackupHelper;
import ru.lorvabex.citychat.net.LorvaBexCityChatConnector;
import ru.lorvabex.net.LorvaBexHttpLoader;
import ru.lorvabex.net.LorvaBexRequestCallback;

/**
 * Relies on m_Preferences, m_Subtitle, the progress dialog helpers and supportExecuteAsyncTask
 * inherited from LorvaBexActivity.
 */
public class TransferAccountActivity extends LorvaBexActivity {

    /**
     * Wizard steps shared by both modes; together with m_IsBackup the value picks which step
     * method the done item calls.
     */
    private static final int STEP_PHONE = 1;
    private static final int STEP_CONFIRM = 2;
    private static final int STEP_WORK = 3;

    private TextView m_TextTitle;
    private EditText m_FieldPhone, m_FieldCode;

    /**
     * Current step, advanced only inside success callbacks; an error reply in backup step two
     * moves it back to STEP_PHONE.
     */
    private int m_Step;
    /**
     * True for backup mode, meaning a user UUID existed at creation, and false for restore mode.
     */
    private boolean m_IsBackup;
    /**
     * User UUID read at creation, and null in restore mode.
     */
    private String m_UUID;
    /**
     * Normalized 11-digit number starting with 7, kept from step one because step two sends it
     * again with the PIN.
     */
    private String m_PhoneNumber;
    /**
     * Server token from step one, appended to the step-two method path.
     */
    private String m_RequestUUID;
    /**
     * Server token naming the backup. In backup mode it comes from step two and targets the
     * upload; in restore mode it comes from step one and targets the final step-three call.
     */
    private String m_BackupUUID;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_transfer_account );
        setupActionBar();
        m_FieldPhone = (EditText) findViewById( R.id.editTextPhone );
        m_FieldCode = (EditText) findViewById( R.id.editTextCode );
        m_TextTitle = (TextView) findViewById( R.id.textViewTransferTitle );
        m_Subtitle.setText( R.string.text_settings_account );
        // This preference key doubles as the mode switch, and restoreStep03 reads the same key
        // again.
        m_UUID = m_Preferences.getString( "ru.lorvabex.citychat.PROPERTY_USER_UUID", null );
        m_IsBackup = m_UUID != null;
        m_Step = STEP_PHONE;
        // Backup mode keeps the layout's title; only restore mode replaces it.
        if (!m_IsBackup) {
            m_TextTitle.setText( R.string.text_account_restore );
        }
    }

    /**
     * Saves the wizard state so a recreated activity, for example after rotation, resumes the same
     * step with the tokens its next request needs.
     */
    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        outState.putString( "m_UUID", m_UUID );
        outState.putString( "m_RequestUUID", m_RequestUUID );
        outState.putString( "m_BackupUUID", m_BackupUUID );
        outState.putString( "m_PhoneNumber", m_PhoneNumber );
        outState.putBoolean( "m_IsBackup", m_IsBackup );
        outState.putInt( "m_Step", m_Step );
        super.onSaveInstanceState( outState );
    }

    /**
     * Runs after onCreate has set defaults. The fallbacks mirror onCreate, so a missing mode flag
     * is derived from the UUID and a missing step starts at STEP_PHONE.
     */
    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        m_UUID = savedInstanceState.getString( "m_UUID" );
        m_RequestUUID = savedInstanceState.getString( "m_RequestUUID" );
        m_BackupUUID = savedInstanceState.getString( "m_BackupUUID" );
        m_PhoneNumber = savedInstanceState.getString( "m_PhoneNumber" );
        m_IsBackup = savedInstanceState.getBoolean( "m_IsBackup", m_UUID != null );
        m_Step = savedInstanceState.getInt( "m_Step", STEP_PHONE );
        // Recreated views start from layout defaults, so their enabled and visibility state must
        // be reapplied from m_Step.
        updateState();
    }

    /**
     * Sets field visibility and editability from m_Step alone. The success callbacks make the same
     * changes directly, and this method rebuilds them after restoration. A step value outside the
     * three cases leaves the views untouched.
     */
    private void updateState() {
        switch (m_Step) {
            case STEP_PHONE:
                m_FieldCode.setVisibility( View.GONE );
                m_FieldCode.setEnabled( true );
                m_FieldPhone.setEnabled( true );
                break;

            case STEP_CONFIRM:
                m_FieldCode.setVisibility( View.VISIBLE );
                m_FieldCode.setEnabled( true );
                m_FieldPhone.setEnabled( false );
                break;

            case STEP_WORK:
                m_FieldCode.setVisibility( View.VISIBLE );
                m_FieldCode.setEnabled( false );
                m_FieldPhone.setEnabled( false );
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.transfer_account, menu );
        return true;
    }

    /**
     * Routes the done item to the handler for the current mode and step. Each handler is
     * asynchronous and changes m_Step only from its callback, so a second tap before the reply
     * arrives repeats the same step.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if (item.getItemId() == R.id.action_done) {
            if (m_IsBackup) {
                switch (m_Step) {
                    case STEP_PHONE:
                        backupStep01();
                        break;
                    case STEP_CONFIRM:
                        backupStep02();
                        break;
                    case STEP_WORK:
                        backupStep03();
                        break;
                }
            } else {
                switch (m_Step) {
                    case STEP_PHONE:
                        restoreStep01();
                        break;
                    case STEP_CONFIRM:
                        restoreStep02();
                        break;
                    case STEP_WORK:
                        restoreStep03();
                        break;
                }

            }
        }
        // The superclass result is returned for every item, done included.
        return super.onOptionsItemSelected( item );
    }

    /**
     * Backup step one validates the phone and posts it with the user UUID to backup/step1. On
     * success it stores request_uuid and moves to the PIN step.
     */
    private void backupStep01() {
        try {
            // Keeps digits only, then normalizes to 11 digits starting with 7. For example, (900)
            // 123-45-67 gives 9001234567, which has ten digits and becomes 79001234567; 8 900 123
            // 45 67 gives 89001234567, whose leading 8 is replaced by 7.
            String phone = m_FieldPhone.getText().toString().replaceAll( "[^\\d]", "" );
            if (phone.length() == 10) phone = "7" + phone;
            // Any length other than 10 or 11 digits after stripping gets the federal-format hint
            // instead.
            if (phone.length() == 11) {
                if (phone.startsWith( "8" )) phone = "7" + phone.substring( 1 );
                // After the 8-to-7 swap, an 11-digit number not starting with 7, such as
                // 19001234567, fails here and gets the incorrect-number message.
                if (phone.matches( "^7\\d{10}$" )) {
                    // Stored before the request is sent, so it is set even if the server rejects
                    // the number; step two reads it only after a successful step one.
                    m_PhoneNumber = phone;
                    JSONObject postObject = new JSONObject();
                    postObject.put( "uuid", m_UUID );
                    postObject.put( "phone", phone );
                    LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector( this );
                    connector.setMethod( "backup/step1" );
                    connector.setDelegate( new LorvaBexRequestCallback() {
                        @Override
                        public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                            try {
                                JSONObject jsonObject = new JSONObject( response );
                                String result = jsonObject.getString( "result" );
                                // Error and warning are handled alike here: the server text is
                                // shown and the step stays at STEP_PHONE.
                                if (result.equalsIgnoreCase( "error" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                } else if (result.equalsIgnoreCase( "warning" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                } else {
                                    // A missing request_uuid throws JSONException before the step
                                    // changes, so the catch below leaves the wizard on the phone
                                    // step.
                                    m_RequestUUID = jsonObject.getString( "request_uuid" );
                                    m_Step = STEP_CONFIRM;
                                    m_FieldPhone.setEnabled( false );
                                    m_FieldCode.setVisibility( View.VISIBLE );
                                    m_FieldCode.requestFocus();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                // Runs for every reply, parsed or not, and closes the dialog
                                // opened in onRequestStarted.
                                hideProgressDialog();
                            }
                        }

                        // Called when the connector starts; the dialog is closed in whichever of
                        // the other two callbacks runs.
                        @Override
                        public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                            showProgressDialog( R.string.text_loading );
                        }

                        // Transport failures leave the step unchanged, so tapping done again
                        // resends the same request.
                        @Override
                        public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                            if (e != null) e.printStackTrace();
                            Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                            hideProgressDialog();
                        }
                    } );
                    supportExecuteAsyncTask( connector, postObject );
                } else {
                    Toast.makeText( this, R.string.toast_incorrect_phone_number, Toast.LENGTH_SHORT ).show();
                }
            } else {
                Toast.makeText( this, R.string.toast_enter_phone_in_federal_format, Toast.LENGTH_SHORT ).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Backup step two posts the PIN and the saved phone to backup/step2/ followed by request_uuid.
     * On success it stores backup_uuid and goes straight on to the upload without another tap.
     */
    private void backupStep02() {
        try {
            String code = m_FieldCode.getText().toString();
            // Only an empty code is rejected locally; its content is checked by the server.
            if (code.length() != 0) {
                JSONObject postObject = new JSONObject();
                postObject.put( "pin", code );
                postObject.put( "phone", m_PhoneNumber );
                LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector( this );
                connector.setMethod( "backup/step2/" + m_RequestUUID );
                connector.setDelegate( new LorvaBexRequestCallback() {
                    @Override
                    public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                        try {
                            JSONObject jsonObject = new JSONObject( response );
                            String result = jsonObject.getString( "result" );
                            // An error sends the user back to the phone step, so a new
                            // request_uuid must be obtained. A warning keeps the PIN step for
                            // another try.
                            if (result.equalsIgnoreCase( "error" )) {
                                m_Step = STEP_PHONE;
                                m_FieldPhone.setEnabled( true );
                                m_FieldCode.setVisibility( View.GONE );
                                m_FieldPhone.requestFocus();
                                String resultText = jsonObject.getString( "result_text" );
                                Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                hideProgressDialog();
                            } else if (result.equalsIgnoreCase( "warning" )) {
                                String resultText = jsonObject.getString( "result_text" );
                                Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                hideProgressDialog();
                            } else {
                                // The progress dialog is not hidden on this path; backupStep03
                                // shows it again and closes it when the export or upload ends.
                                m_BackupUUID = jsonObject.getString( "backup_uuid" );
                                m_Step = STEP_WORK;
                                m_FieldPhone.setEnabled( false );
                                m_FieldCode.setEnabled( false );
                                backupStep03();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                        showProgressDialog( R.string.text_loading );
                    }

                    @Override
                    public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                        if (e != null) e.printStackTrace();
                        Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                        hideProgressDialog();
                    }
                } );
                supportExecuteAsyncTask( connector, postObject );
            } else {
                Toast.makeText( this, R.string.toast_enter_confirm_code, Toast.LENGTH_SHORT ).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Backup step three exports local data to a file on a worker thread, then uploads it to
     * backup/step3/ followed by backup_uuid from the UI thread; success clears local data and
     * returns home. Tapping done while m_Step is STEP_WORK also lands here, which repeats the
     * export and upload.
     */
    private void backupStep03() {
        showProgressDialog( R.string.text_loading );
        // The export runs off the main thread, and every view, toast and request call is posted
        // back with runOnUiThread.
        new Thread( new Runnable() {
            @Override
            public void run() {
                try {
                    final File backupFile = LorvaBexBackupHelper.exportData( TransferAccountActivity.this );
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {

                            // A null file from the exporter is reported like an exception, asking
                            // for a restart, and the step stays at STEP_WORK.
                            if (backupFile == null) {
                                Toast.makeText( TransferAccountActivity.this, R.string.toast_cant_create_backup_restart_app, Toast.LENGTH_SHORT ).show();
                                hideProgressDialog();
                            } else {
                                LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector( TransferAccountActivity.this );
                                connector.setMethod( "backup/step3/" + m_BackupUUID );
                                connector.setDelegate( new LorvaBexRequestCallback() {
                                    @Override
                                    public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                                        try {
                                            JSONObject jsonObject = new JSONObject( response );
                                            String result = jsonObject.getString( "result" );
                                            if (result.equalsIgnoreCase( "error" )) {
                                                String resultText = jsonObject.getString( "result_text" );
                                                Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                            } else if (result.equalsIgnoreCase( "warning" )) {
                                                String resultText = jsonObject.getString( "result_text" );
                                                Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                            } else {
                                                // Local data is cleared only after the server
                                                // reports success, so an error, warning or failed
                                                // upload leaves this device's data in place.
                                                LorvaBexBackupHelper.cleanData( TransferAccountActivity.this );
                                                Toast.makeText( TransferAccountActivity.this, R.string.toast_backup_created_successfully, Toast.LENGTH_SHORT ).show();
                                                goHome();
                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            hideProgressDialog();
                                        }
                                    }

                                    @Override
                                    public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                                        showProgressDialog( R.string.text_loading );
                                    }

                                    @Override
                                    public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                                        if (e != null) e.printStackTrace();
                                        Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                                        hideProgressDialog();
                                    }
                                } );
                                // The exported File itself is the request parameter here, not a
                                // JSON object.
                                supportExecuteAsyncTask( connector, backupFile );
                            }
                        }
                    } );
                } catch (Exception ex) {
                    // Any exception from the export lands here and is reported through
                    // runOnUiThread, because toasts and the dialog are handled on the UI thread.
                    ex.printStackTrace();
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText( TransferAccountActivity.this, R.string.toast_cant_create_backup_restart_app, Toast.LENGTH_SHORT ).show();
                            hideProgressDialog();
                        }
                    } );
                }
            }
        } ).start();
    }

    /**
     * Restore step one uses the same phone validation as backup step one and posts to
     * restore/step1. A successful reply supplies both request_uuid and backup_uuid.
     */
    private void restoreStep01() {
        try {
            String phone = m_FieldPhone.getText().toString().replaceAll( "[^\\d]", "" );
            if (phone.length() == 10) phone = "7" + phone;
            if (phone.length() == 11) {
                if (phone.startsWith( "8" )) phone = "7" + phone.substring( 1 );
                if (phone.matches( "^7\\d{10}$" )) {
                    m_PhoneNumber = phone;
                    JSONObject postObject = new JSONObject();
                    // m_UUID is null in restore mode, and JSONObject.put with a null value removes
                    // the key, so only the phone is sent.
                    postObject.put( "uuid", m_UUID );
                    postObject.put( "phone", phone );
                    LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector( this );
                    connector.setMethod( "restore/step1" );
                    connector.setDelegate( new LorvaBexRequestCallback() {
                        @Override
                        public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                            try {
                                JSONObject jsonObject = new JSONObject( response );
                                String result = jsonObject.getString( "result" );
                                if (result.equalsIgnoreCase( "error" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                } else if (result.equalsIgnoreCase( "warning" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                } else {
                                    m_RequestUUID = jsonObject.getString( "request_uuid" );
                                    // backup_uuid is kept for restoreStep03. If either key is
                                    // missing, the JSONException skips the step change.
                                    m_BackupUUID = jsonObject.getString( "backup_uuid" );
                                    m_Step = STEP_CONFIRM;
                                    m_FieldPhone.setEnabled( false );
                                    m_FieldCode.setVisibility( View.VISIBLE );
                                    m_FieldCode.requestFocus();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            } finally {
                                hideProgressDialog();
                            }
                        }

                        @Override
                        public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                            showProgressDialog( R.string.text_loading );
                        }

                        @Override
                        public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                            if (e != null) e.printStackTrace();
                            Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                            hideProgressDialog();
                        }
                    } );
                    supportExecuteAsyncTask( connector, postObject );
                } else {
                    Toast.makeText( this, R.string.toast_incorrect_phone_number, Toast.LENGTH_SHORT ).show();
                }
            } else {
                Toast.makeText( this, R.string.toast_enter_phone_in_federal_format, Toast.LENGTH_SHORT ).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restore step two posts the PIN to restore/step2/ followed by request_uuid, using a raw HTTP
     * loader whose output goes to backup.gz in the external cache. The reply string then decides
     * whether that file holds the backup or a JSON status.
     */
    private void restoreStep02() {
        try {
            String code = m_FieldCode.getText().toString();
            if (code.length() != 0) {
                JSONObject postObject = new JSONObject();
                postObject.put( "pin", code );
                postObject.put( "phone", m_PhoneNumber );
                // Fixed file name in the external cache directory; the callback reads it back
                // either as the backup to import or as JSON text.
                final File backupFile = new File( getExternalCacheDir(), "backup.gz" );
                // A full address is built here because this loader is handed a URL string, while
                // the connector used elsewhere takes only a method name.
                String url = LorvaBexCityChatConnector.addressForMethod( "restore/step2/" + m_RequestUUID );
                LorvaBexHttpLoader loader = new LorvaBexHttpLoader();
                loader.setOutputFile( backupFile );
                loader.setDelegate( new LorvaBexRequestCallback() {
                    @Override
                    public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                        try {
                            // The reply string is compared with the binary content type. If they
                            // are equal, the file is imported; for any other value the file is
                            // read as a JSON status.
                            if (response.equalsIgnoreCase( "application/octet-stream" )) {
                                new Thread( new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // The import runs on a worker thread. restoreStep03 is
                                            // then started on the UI thread with the progress
                                            // dialog still showing.
                                            LorvaBexBackupHelper.importData( TransferAccountActivity.this, backupFile );
                                            runOnUiThread( new Runnable() {
                                                @Override
                                                public void run() {
                                                    restoreStep03();
                                                }
                                            } );
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            runOnUiThread( new Runnable() {
                                                @Override
                                                public void run() {
                                                    Toast.makeText( TransferAccountActivity.this, R.string.toast_cant_restore_backup, Toast.LENGTH_SHORT ).show();
                                                    hideProgressDialog();
                                                }
                                            } );
                                        }
                                    }
                                } ).start();
                            } else {
                                // The start-of-input delimiter makes Scanner return the whole file
                                // as one token, which is then parsed as the JSON reply.
                                JSONObject jsonObject = new JSONObject( new java.util.Scanner( backupFile, "UTF-8" ).useDelimiter( "\\A" ).next() );
                                String result = jsonObject.getString( "result" );
                                if (result.equalsIgnoreCase( "error" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                    hideProgressDialog();
                                } else if (result.equalsIgnoreCase( "warning" )) {
                                    String resultText = jsonObject.getString( "result_text" );
                                    Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                                    hideProgressDialog();
                                } else {
                                    // A non-error, non-warning JSON reply arrives with no backup
                                    // to import. The wizard returns to the phone step so the user
                                    // can start over.
                                    m_Step = STEP_PHONE;
                                    m_FieldPhone.setEnabled( true );
                                    m_FieldCode.setVisibility( View.GONE );
                                    m_FieldPhone.requestFocus();
                                    hideProgressDialog();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                        showProgressDialog( R.string.text_loading );
                    }

                    @Override
                    public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                        if (e != null) e.printStackTrace();
                        Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                        hideProgressDialog();
                    }
                } );
                // The loader takes the URL and the JSON body as a string rather than as a
                // JSONObject.
                supportExecuteAsyncTask( loader, url, postObject.toString() );
            } else {
                Toast.makeText( this, R.string.toast_enter_confirm_code, Toast.LENGTH_SHORT ).show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restore step three runs after a successful import. It posts to restore/step3/ followed by
     * backup_uuid and closes the activity with an animation on success.
     */
    private void restoreStep03() {
        try {
            String url = "restore/step3/" + m_BackupUUID;
            JSONObject postObject = new JSONObject();
            // The UUID is read from preferences again rather than taken from m_UUID, which was
            // null when restore mode was chosen; if preferences hold none, put drops the key.
            postObject.put( "uuid", m_Preferences.getString( "ru.lorvabex.citychat.PROPERTY_USER_UUID", null ) );
            LorvaBexCityChatConnector connector = new LorvaBexCityChatConnector( this );
            connector.setMethod( url );
            connector.setDelegate( new LorvaBexRequestCallback() {
                @Override
                public void onRequestSuccess( AsyncTask<?, ?, ?> loader, String response ) {
                    try {
                        JSONObject jsonObject = new JSONObject( response );
                        String result = jsonObject.getString( "result" );
                        if (result.equalsIgnoreCase( "error" )) {
                            String resultText = jsonObject.getString( "result_text" );
                            Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                        } else if (result.equalsIgnoreCase( "warning" )) {
                            String resultText = jsonObject.getString( "result_text" );
                            Toast.makeText( TransferAccountActivity.this, resultText, Toast.LENGTH_SHORT ).show();
                        } else {
                            Toast.makeText( TransferAccountActivity.this, R.string.toast_restore_successfully, Toast.LENGTH_SHORT ).show();
                            finishWithAnimation();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        // The dialog kept up since step two is hidden on every reply.
                        hideProgressDialog();
                    }
                }

                // Nothing is shown here, unlike the other steps, because this request starts while
                // the download's dialog is still up.
                @Override
                public void onRequestStarted( AsyncTask<?, ?, ?> loader ) {
                }

                @Override
                public void onRequestError( AsyncTask<?, ?, ?> loader, Exception e ) {
                    if (e != null) e.printStackTrace();
                    Toast.makeText( TransferAccountActivity.this, R.string.toast_connection_failed_try_again_later, Toast.LENGTH_SHORT ).show();
                    hideProgressDialog();
                }
            } );
            supportExecuteAsyncTask( connector, postObject );
        } catch (Exception ex) {
            // Failures before the request is sent, such as a JSONException from put, also show a
            // generic message here, unlike the earlier steps, which only log.
            ex.printStackTrace();
            Toast.makeText( this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT ).show();
        }
    }
}
