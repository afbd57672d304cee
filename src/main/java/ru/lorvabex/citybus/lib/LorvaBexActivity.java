/*
 * Serves as the base activity for the app's screens. In onCreate it migrates stored data, loads
 * the default preferences and the settings helper, and may start Mint crash reporting;
 * m_Preferences is shared by almost every method, so subclasses must call super.onCreate first.
 * The lifecycle hooks record the foreground screen's name and reapply a static cached background
 * bitmap. The rest are helpers for subclasses: animated navigation, action bar setup, dialogs,
 * toasts, a banner that can be dismissed for the day, the Play services check, and GCM
 * registration stored together with the app version code.
 */
package ru.lorvabex.citybus.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.splunk.mint.Mint;

import java.io.File;
import java.net.URL;
import java.util.Calendar;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

import ru.lorvabex.citybus.lib.data.LorvaBexDatabaseHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexBitmapHelper;
import ru.lorvabex.citybus.lib.helpers.LorvaBexMigrateHelper;
import ru.lorvabex.citybus.lib.settings.PremiumSettingsActivity;
import ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper;
import ru.lorvabex.net.LorvaBexHttpLoader;

/**
 * Subclasses reach m_Preferences and m_SettingsHelper only after super.onCreate, because both are
 * assigned there and nowhere else.
 */
@SuppressLint("Registered")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class LorvaBexActivity extends AppCompatActivity {
    // Bugsence Api Keys
    protected static final String BUGSENCE_KRASBUS_APIKEY = "YOUR_KRASBUS_MINT_API_KEY";
    protected static final String BUGSENCE_CITYBUS_APIKEY = "YOUR_CITYBUS_MINT_API_KEY";

    // Google Cloud Messaging
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    // Общие настройки приложения
    protected  SharedPreferences m_Preferences;

    // Контекст
    protected Context getContext() {
        return this;
    }

    // Настройки приложения
    protected LorvaBexSettingsHelper m_SettingsHelper;

    protected ActionBar m_ActionBar;

    // Заголовок и подзаголовок для отображения в ActionBar
    protected TextView m_Title, m_Subtitle;

    // Окно является модальным
    protected boolean m_IsModal;

    // "Прогрессбар" для заданий без показа данных
    private ProgressDialog m_ProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Мигрируем данные приложения (если необходимо)
        LorvaBexMigrateHelper.migrate(this);

        // Общие настройки приложения
        m_Preferences = PreferenceManager.getDefaultSharedPreferences(this);
        m_SettingsHelper = LorvaBexSettingsHelper.getInstance(this);

        // Инициализация Bugsense
        if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE)) {
            if (isKrasBus()) {
                Mint.disableNetworkMonitoring();
                Mint.initAndStartSession(getContext(), BUGSENCE_KRASBUS_APIKEY);
                Mint.addExtraData("city", LorvaBexSettingsHelper.getInstance(getContext()).getCityField("CITY_CODE"));
            } else {
                Mint.disableNetworkMonitoring();
                Mint.initAndStartSession(getContext(), BUGSENCE_CITYBUS_APIKEY);
                Mint.addExtraData("city", LorvaBexSettingsHelper.getInstance(getContext()).getCityField("CITY_CODE"));
            }
        }

        // Загрузка класса AsyncTask в UI-потоке
        try {
            // Loads the AsyncTask class on the UI thread so its static setup happens there even if
            // a task is first created on a worker thread; any failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch(Throwable ignore) {
            /* ignore */
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Регистрация для сбора метрик
        if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_PRIVACY_BUGSENSE", LorvaBexSettingsHelper.DEFAULT_PRIVACY_BUGSENSE))
            Mint.leaveBreadcrumb(this.getClass().getSimpleName());

        // Not forced, so the shared cached bitmap is reused unless the background-changed flag was
        // raised.
        setBackground(false);
    }

    /**
     * Works with onPause: the top-activity key holds a name only while a screen of this base is in
     * the foreground, and because the old screen pauses before the new one resumes, the key ends
     * up with the newer screen's name.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Запись имени открытой Activity
        m_Preferences.edit().putString("ru.lorvabex.krasbus.PROPERTY_TEMP_TOPACTIVITY", this.getClass().getSimpleName()).apply();
    }

    @Override
    protected void onPause() {
        // Удаление имени открытой Activity
        m_Preferences.edit().remove("ru.lorvabex.krasbus.PROPERTY_TEMP_TOPACTIVITY").apply();

        super.onPause();
    }

    /**
     * Static, so one decoded background is shared by every instance and kept for the life of the
     * process; later screens reuse it instead of decoding the file again.
     */
    private static Bitmap m_CachedBackground;
    /**
     * The background-changed flag is consumed once: it is cleared with a synchronous commit and
     * turns this call into a forced reload, so the first screen started after the image changes
     * reloads from disk and later screens reuse the new cache.
     */
    protected void setBackground(boolean force) {
        if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_TEMP_BACKGROUNDCHANGED", false)) {
            m_Preferences.edit().putBoolean("ru.lorvabex.krasbus.PROPERTY_TEMP_BACKGROUNDCHANGED", false).commit();
            force = true;
        }

        // Only layouts that contain imageViewBackground get a background; for other layouts the
        // method does nothing and leaves the cache untouched.
        ImageView background = (ImageView) findViewById(R.id.imageViewBackground);
        if (background != null) {
            if (m_CachedBackground != null && !force) {
                background.setImageBitmap(m_CachedBackground);
            } else {
                // With no stored path nothing is decoded, and a forced call leaves the earlier
                // cached bitmap as it was.
                String imagePath = m_Preferences.getString("ru.lorvabex.krasbus.PROPERTY_GENERAL_BACKGROUND", null);
                if (imagePath != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The screen's pixel size is passed to the sampled decoder as the target size,
                    // for example 1080 by 1920 on such a display.
                    m_CachedBackground = LorvaBexBitmapHelper.decodeSampledBitmapFromFile(imagePath, metrics.widthPixels, metrics.heightPixels);
                    // A null decode is treated as an unreadable file: the file is deleted and the
                    // cache stays null, so the next call tries the stored path again.
                    if (m_CachedBackground == null)
                        new File(imagePath).delete();
                    else
                        background.setImageBitmap(m_CachedBackground);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back button and action_home goes to MainActivity;
        // any other item returns the superclass result.
        boolean result = true;

        int id = item.getItemId();
        if (id == android.R.id.home) { // Нажатие кнопки "Назад"
            onBackPressed();
        } else if (id == R.id.action_home) { // Нажатие кнопки "Домой"
            goHome();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // MainActivity finishes with no override animation; every other screen picks its exit
        // animation from m_IsModal.
        if (this instanceof MainActivity) {
            finish();
        } else {
            // Если Activity правильно определена как модальная, то изменяем анимацию
            if (m_IsModal) {
                finishWithAnimation(R.anim.slide_out_down, R.anim.slide_in_down);
            } else {
                finishWithAnimation();
            }
        }
    }

    /**
     * Default forward transition: the new screen slides in from the right and this one slides out
     * to the left, the mirror of the pair used by goHome and finishWithAnimation.
     */
    protected void startActivityWithAnimation(Intent intent) {
        startActivityWithAnimation(intent, R.anim.slide_in_right, R.anim.slide_out_left);
    }

    protected void startActivityWithAnimation(Intent intent, int in, int out) {
        startActivity(intent);
        // overridePendingTransition must come right after startActivity or finish, because it
        // applies to the transition just requested.
        overridePendingTransition(in, out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A NullPointerException thrown while starting is turned into a short toast instead of a
        // crash; other exceptions still propagate.
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (NullPointerException ex) {
            Toast.makeText(this, R.string.toast_can_not_do_operation, Toast.LENGTH_SHORT).show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void goHome() {
        // CLEAR_TOP removes every activity above an existing MainActivity in the task, so pressing
        // back from home does not return to the cleared screens; it uses the backward slide pair.
        Intent backIntent = new Intent(this, MainActivity.class);
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithAnimation(backIntent, R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void finishWithAnimation() {
        finishWithAnimation(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    protected void finishWithAnimation(int in, int out) {
        finish();
        overridePendingTransition(in, out);
    }

    /**
     * The support action bar is used without a null check, so the theme must provide one; the
     * standard title is replaced by a custom view, and only m_Title is filled here while
     * m_Subtitle is left for subclasses.
     */
    protected void setupActionBar() {
        m_ActionBar = getSupportActionBar();
        m_ActionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);

        // Inflated with no parent, so the layout params are set explicitly to make the custom
        // title view fill the bar's width.
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_title, null);
        actionBarView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_Title = (TextView) actionBarView.findViewById(R.id.textViewTitle);
        m_Subtitle = (TextView) actionBarView.findViewById(R.id.textViewSubtitle);

        m_ActionBar.setCustomView(actionBarView);
        m_Title.setText(getTitle());
    }

    // На API 11+ задание выполняется в пуле потоков
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static <T> void supportExecuteAsyncTask(AsyncTask<T, ?, ?> task, T... parameters) {
        // From API 11 the task runs on the shared thread pool, so several tasks can run at once;
        // earlier releases use plain execute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parameters);
        } else {
            task.execute(parameters);
        }
    }

    /**
     * view.layout sets the bounds from the LayoutParams width and height, which also become the
     * bitmap size, so these must be positive pixel values; for example, 200 by 50 gives a 200x50
     * ARGB_8888 bitmap.
     */
    public static Bitmap getBitmapFromView(View view) {
        view.measure(view.getLayoutParams().width, view.getLayoutParams().height);
        view.layout(0, 0, view.getLayoutParams().width, view.getLayoutParams().height);
        view.invalidate();

        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);

        // The background is painted before the content so it sits underneath it; with no
        // background the canvas is filled with transparent.
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null)
            bgDrawable.draw(canvas);
        else
            canvas.drawColor(Color.TRANSPARENT);

        view.draw(canvas);

        return returnedBitmap;
    }

    /**
     * Later just closes the dialog; More opens PremiumSettingsActivity with the default forward
     * slide.
     */
    protected void showPremiumError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.text_premium_features_needed);
        builder.setNegativeButton(R.string.text_later, null);
        builder.setPositiveButton(R.string.text_more, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivityWithAnimation(new Intent(LorvaBexActivity.this, PremiumSettingsActivity.class));
            }
        });
        builder.create().show();
    }

    /**
     * Returns true whichever branch is taken, so every caller treats premium features as
     * available.
     */
    protected boolean isPremium() {
        if (isKrasBus()) {
            return true;
        }
        return true;
    }

    /**
     * Adds a banner at the bottom of rootView at most once per day. When the city has the
     * advertising feature, ads are enabled and today is not the dismissal day, a coin flip decides
     * whether to fetch; otherwise any existing banner view is removed. The fetch and image
     * download run on a new thread, and the banner is built on the UI thread.
     */
    protected void showAdvertising(final ViewGroup rootView) {
        // Holds only the day of the year, from 1 to 366, so the default 0 never matches today and
        // means the banner was never dismissed.
        int lastAdDate = m_Preferences.getInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTADVERTISING", 0);
        boolean showAd = m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_SHOWADS", true);

        // Only a FrameLayout root can take the bottom-gravity params built later; any other root,
        // including null, only logs a message.
        if (rootView != null && rootView instanceof FrameLayout) {
        // When this view is present, a banner is taken to be showing already and nothing new is
        // fetched.
        View adView = findViewById(R.id.frameLayoutAdvertising);
        if (LorvaBexSettingsHelper.getInstance(this).cityHasFeature("advertising")
                && showAd
                && lastAdDate != Calendar.getInstance().get(Calendar.DAY_OF_YEAR)) {
            if (adView == null) {
                // About half of the eligible calls load nothing: when nextBoolean returns true the
                // method just returns.
                Random rnd = new Random();
                if (!rnd.nextBoolean()) {
                    Log.d(LorvaBexActivity.class.getSimpleName(), "Starting thread...");
                    Thread loader = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The plain request sends only the city code; the targeted form
                                // below adds the instance id, the platform and the app label.
                                String url = String.format("http://ads.example/bus/ad.php?location=%s", LorvaBexSettingsHelper.getInstance(LorvaBexActivity.this).getCityCode());

                                if (m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_TARGET_AD", LorvaBexSettingsHelper.DEFAULT_GENERAL_TARGET_AD)) {
                                    // The per-install UUID is generated once and committed at
                                    // once, so every later targeted request sends the same
                                    // instance value.
                                    String uuid = m_Preferences.getString("ru.lorvabex.krasbus.PROPERTY_INT_INSTANCE_UUID", null);
                                    if (uuid == null) {
                                        uuid = UUID.randomUUID().toString();
                                        m_Preferences.edit().putString("ru.lorvabex.krasbus.PROPERTY_INT_INSTANCE_UUID", uuid).commit();
                                    }

                                    // The app name is resolved from the application's label
                                    // resource, so it follows the device language.
                                    String app = LorvaBexActivity.this.getString(LorvaBexActivity.this.getApplicationInfo().labelRes);

                                    url = String.
                                            format("http://ads.example/bus/ad.php?location=%s&platform=Android&instance=%s&app=%s",
                                                    LorvaBexSettingsHelper.getInstance(LorvaBexActivity.this).getCityCode(),
                                                    uuid,
                                                    app);

                                    Log.d(LorvaBexActivity.class.getSimpleName(), url);
                                }

                                // A null or empty response means there is no ad, and the thread
                                // ends without showing anything.
                                String data = LorvaBexHttpLoader.loadString(new URL(url));

                                if (data != null && data.length() != 0) {
                                    final JSONObject adData = new JSONObject(data);
                                    // The cache file name comes from the server's hash, so a new
                                    // hash triggers a new download and an unchanged hash reuses
                                    // the stored file.
                                    final String hash = adData.getString("hash");
                                    final String fileName = String.format("%s_%s.png", "ad", hash);
                                    // Falls back to the internal cache directory when
                                    // getExternalFilesDir returns null, which happens when
                                    // external storage is unavailable.
                                    File cacheDir = LorvaBexActivity.this.getExternalFilesDir(null);

                                    if (cacheDir == null) {
                                        cacheDir = LorvaBexActivity.this.getCacheDir();
                                    }

                                    final DisplayMetrics metrics = LorvaBexActivity.this.getResources().getDisplayMetrics();
                                    String imageUrl = adData.getString("image_hdpi"); // По умолчанию
                                    // The image is chosen by exact density bucket; any density not
                                    // listed here, such as 560 dpi, keeps the hdpi default.
                                    switch (metrics.densityDpi) {
                                        case DisplayMetrics.DENSITY_HIGH:
                                            imageUrl = adData.getString("image_hdpi");
                                            break;
                                        case DisplayMetrics.DENSITY_MEDIUM:
                                            imageUrl = adData.getString("image_mdpi");
                                            break;
                                        case DisplayMetrics.DENSITY_XHIGH:
                                            imageUrl = adData.getString("image_xhdpi");
                                            break;
                                        case DisplayMetrics.DENSITY_XXHIGH:
                                            imageUrl = adData.getString("image_xxhdpi");
                                            break;
                                        default:
                                            break;
                                    }

                                    final File cacheFile = new File(cacheDir, fileName);

                                    // Rejects a hash that would place the file outside cacheDir
                                    // once the path is normalised, for example one containing ../;
                                    // the added separator also stops a sibling directory with the
                                    // same name prefix from passing.
                                    if (!cacheFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                                        Log.d(LorvaBexActivity.class.getSimpleName(), "Invalid image name");
                                        return;
                                    }

                                    // An existing file is reused as it is, with no new request to
                                    // the server.
                                    if (!cacheFile.exists()) {
                                        Log.d(LorvaBexActivity.class.getSimpleName(), "Loading image from server...");
                                        LorvaBexHttpLoader.loadToFile(new URL(imageUrl), cacheFile);
                                    } else {
                                        Log.d(LorvaBexActivity.class.getSimpleName(), "Loading image from cache...");
                                    }

                                    // Views may only be touched on the UI thread, so decoding and
                                    // insertion are posted there using the final JSON object, file
                                    // and metrics captured above.
                                    LorvaBexActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Создаем баннер в UI-потоке
                                                Bitmap image = LorvaBexBitmapHelper.
                                                        decodeSampledBitmapFromFile(cacheFile.getAbsolutePath(), metrics.widthPixels, metrics.heightPixels);
                                                // If decoding fails, no banner is shown and the
                                                // cached file is left in place.
                                                if (image != null) {
                                                    final String adUrl = adData.getString("url");
                                                    LayoutInflater inflater = LorvaBexActivity.this.getLayoutInflater();
                                                    final View adView = inflater.inflate(R.layout.view_advertising, null);
                                                    ImageView adImage = (ImageView) adView.findViewById(R.id.imageViewAdvertising);
                                                    final View btnClose = adView.findViewById(R.id.imageViewClose);

                                                    // The background colour is built from the r, g and b
                                                    // integers (0 to 255) in the response and is always
                                                    // opaque.
                                                    JSONObject colorData = adData.getJSONObject("background");
                                                    adView.setBackgroundColor(Color.rgb(colorData.getInt("r"), colorData.getInt("g"), colorData.getInt("b")));
                                                    adImage.setImageBitmap(image);

                                                    adImage.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
                                                            startActivity(intent);
                                                        }
                                                    });

                                                    // Close fades the banner out, removes it from its
                                                    // parent when the animation ends, and stores today's
                                                    // day of the year so later calls skip ads for the
                                                    // rest of the day; if the banner has no parent, the
                                                    // date is not stored.
                                                    btnClose.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            final ViewGroup parent = (ViewGroup) adView.getParent();

                                                            if (parent != null) {
                                                                Animation anim2 = AnimationUtils.
                                                                        loadAnimation(LorvaBexActivity.this, R.anim.disappear);
                                                                anim2.setAnimationListener(new Animation.AnimationListener() {
                                                                    @Override
                                                                    public void onAnimationStart(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationRepeat(Animation animation) {

                                                                    }

                                                                    @Override
                                                                    public void onAnimationEnd(Animation animation) {
                                                                        parent.removeView(adView);
                                                                    }
                                                                });

                                                                adView.startAnimation(anim2);

                                                                // Запомним сегодняшную дату.
                                                                // После этого рекламный блок больше показываться в этот день не будет
                                                                m_Preferences.edit().putInt("ru.lorvabex.krasbus.PROPERTY_TEMP_LASTADVERTISING",
                                                                        Calendar.getInstance().get(Calendar.DAY_OF_YEAR)).commit();
                                                            }
                                                        }
                                                    });

                                                    // Full width and 50 dp high, anchored to the bottom;
                                                    // at 320 dpi getPX(50) gives 100 px.
                                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                                            FrameLayout.LayoutParams.FILL_PARENT,
                                                            getPX(50),
                                                            Gravity.BOTTOM);

                                                    rootView.addView(adView, params);

                                                    Animation anim1 = AnimationUtils.
                                                            loadAnimation(LorvaBexActivity.this, R.anim.appear);

                                                    adView.startAnimation(anim1);
                                                }
                                            } catch (Exception ex) {
                                                // Any failure while building the banner, such as a
                                                // missing JSON key, is only printed, and nothing is
                                                // added to the layout.
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } catch (Exception ex) {
                                // Covers network, JSON and file errors on the loader thread; none
                                // of them reach the UI.
                                ex.printStackTrace();
                            }
                        }
                    });

                    loader.start();
                }
            }
        } else if (adView != null) {
            rootView.removeView(adView);
        }
    } else {
            Log.d(LorvaBexActivity.class.getSimpleName(), "rootView is null");
        }
    }

    /**
     * The keyboard is requested only when the view actually takes focus; SHOW_IMPLICIT marks the
     * request as not made directly by the user.
     */
    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view in the same window can be passed to close the
        // keyboard.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    protected void showErrorAlert(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.text_error);
        builder.setMessage(error);
        builder.setNegativeButton(R.string.text_close, null);
        builder.create().show();
    }

    protected void showToast(int text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Integer arithmetic truncates: at 240 dpi, 25 dp gives 240*25/160 = 37 px rather than 37.5;
     * multiplying first keeps small dp values from rounding to zero.
     */
    protected int getPX(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = displayMetrics.densityDpi * dp / DisplayMetrics.DENSITY_DEFAULT;
        return px;
    }

    /**
     * Only the first call sets the title; the dialog cannot be cancelled by the user, so
     * hideProgressDialog must be called to close it.
     */
    protected void showProgressDialog(int title) {
        if (m_ProgressDialog == null) {
            m_ProgressDialog = new ProgressDialog(this);
            m_ProgressDialog.setTitle(title);
            m_ProgressDialog.setCanceledOnTouchOutside(false);
            m_ProgressDialog.setCancelable(false);
        }

        m_ProgressDialog.show();
    }

    /**
     * Needs showProgressDialog to have run first, because that is the only place m_ProgressDialog
     * is created.
     */
    protected void hideProgressDialog() {
        m_ProgressDialog.dismiss();
    }

    protected LorvaBexDatabaseHelper getDatabaseHelper() {
        return LorvaBexDatabaseHelper.getInstance(getContext());
    }

    // Проверка на доступность используемых Google сервисов
    protected boolean checkPlayServices() {
        boolean result = false;

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!m_Preferences.getBoolean("ru.lorvabex.krasbus.PROPERTY_GENERAL_PLAYSERVICES", false)) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
                }
            }
        } else {
            result = true;
        }

        return result;
    }

    // Номер проекта в Google Cloud
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * An empty string tells the caller to register again: either no token is stored or it was
     * saved under a different versionCode. The MIN_VALUE default makes a token with no saved
     * version count as stale.
     */
    protected String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString("GCMPushToken", "");
        if (registrationId == null || registrationId.length() == 0) {
            Log.i(LorvaBexActivity.class.getSimpleName(), "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(LorvaBexActivity.class.getSimpleName(), "App version changed.");
            return "";
        }
        return registrationId;
    }

    private SharedPreferences getGCMPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads the app's own versionCode; a NameNotFoundException for its own package is rethrown as
     * an unchecked RuntimeException.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    protected boolean isKrasBus() {
        return LorvaBexSettingsHelper.isKrasBus(this);
    }

    /**
     * The token and the current versionCode are committed together, so getRegistrationId compares
     * against the version the token was obtained under.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(LorvaBexActivity.class.getSimpleName(), "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("GCMPushToken", regId);
        editor.putInt("appVersion", appVersion);
        editor.commit();
    }

    /**
     * Registers only when no valid token is stored; register is a blocking network call, so it
     * runs in the background, and a failure is only logged, leaving the next call to try again.
     */
    protected void registerForGCM() {
        if (getRegistrationId(this).length() == 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(LorvaBexActivity.this);
                        String regid = gcm.register(GCM_SENDER_ID);
                        Log.w(LorvaBexActivity.class.getSimpleName(), regid);

                        // Persist the regID - no need to register again.
                        storeRegistrationId(LorvaBexActivity.this, regid);
                    } catch (Exception ex) {
                        Log.e(LorvaBexActivity.class.getSimpleName(), "Error", ex);
                    }

                    return null;
                }
            }.execute(null, null, null);
        }
    }
}
