/*
 * Drives the app under Robolectric the way a phone would. Each new AppHost closes the previous
 * host's screens, resets the settings helper, sets the clock, grants requested permissions and
 * fixes a location. Screens live in a stack of ActivityControllers kept in step with a list of
 * request codes. settle alternates the main looper with hostWork, which runs started services,
 * pops finished screens with their results and follows new activity intents. Touch methods find
 * views by id name or text in the top dialogs and screen, act, then settle.
 */
package ru.lorvabex.citybus.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.internal.PlainMapView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandinServer;

/**
 * The host's part that a phone's launcher and activity manager play: installs the app (permissions, a location fix),
 * starts activities from intents, keeps their back stack, hands results back, runs started services, and plays
 * the user's touches. Used by the start command (Start) and by the job tests.
 */
public class AppHost {
    /**
     * Default position for the no-argument constructor; DEMO_CITY is the text that installed()
     * taps in the city list.
     */
    public static final double DEMO_LAT = 56.2000, DEMO_LON = 91.6950;
    public static final String DEMO_CITY = "Кедрогорск";

    /**
     * The two lists run in parallel: requestCodes at index i holds the code the screen at stack
     * index i was started for, or null when no result is expected. Every push and pop changes both
     * lists, so their sizes stay equal.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /** Intents the app sent to other apps (links, pickers), oldest first. */
    public final List<Intent> outside = new ArrayList<>();
    /**
     * The host of the running test; a new host closes this one's screens so their work stops.
     */
    private static AppHost current;

    public AppHost() {
        this(DEMO_LAT, DEMO_LON);
    }

    /**
     * Order matters here. The previous host closes before this one registers, and the settings
     * singleton is cleared before any screen can call getInstance.
     */
    public AppHost(double lat, double lon) {
        // The previous test's screens close, so their polls and timers end with them.
        if (current != null)
            current.close();
        current = this;
        StandinServer.ensureStarted();
        // Новая установка на каждый тест: помощник настроек берёт контекст нового приложения
        try {
            // Clearing the private static m_Singleton makes the next getInstance build a helper on
            // this test's application. Without it, the helper would keep the previous
            // application's context and its parsed JSON.
            java.lang.reflect.Field helper = ru.lorvabex.citybus.lib.settings.LorvaBexSettingsHelper.class.getDeclaredField("m_Singleton");
            helper.setAccessible(true);
            helper.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // The phone's clock shows the real time, as the server's does.
        android.os.SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        try {
            // GET_PERMISSIONS fills requestedPermissions from the manifest. The field stays null
            // when nothing is requested, hence the check.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null)
                shadowOf(app).grantPermissions(info.requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        setLocation(lat, lon);
    }

    public void setLocation(double lat, double lon) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Both providers get the same fix. Each is enabled, given the fix as its last known
        // location and made to deliver it to current listeners, so code that reads location either
        // way sees it.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            // Accuracy is 20 m, and the fix is stamped with the current wall clock and elapsed
            // realtime.
            location.setAccuracy(20);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).setProviderEnabled(provider, true);
            shadowOf(manager).setLastKnownLocation(provider, location);
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** The launcher's start: MAIN/LAUNCHER intent of this package. */
    public Activity launch() {
        // A package with no launcher entry gives null, and then MainActivity is started directly.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null)
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(app, MainActivity.class));
        return start(intent);
    }

    /** A new user's first run: first-start screen, the demo city, done, the data update; ends on the home screen. */
    public Activity installed() {
        // Every helper called here settles before it returns, so each touch acts on the screen the
        // previous one left on top.
        launch();
        row("listViewMenu", 1);
        tap(DEMO_CITY);
        back();
        menu("action_done");
        // Open dialogs would come before the screen in find and roots. All shown dialogs are
        // therefore dismissed, once before the data update settles and again after the home screen
        // is reached.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        settle();
        untilHome();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            dialog.dismiss();
        return top();
    }

    /** Settles until the home screen is on top: a data update on a loaded machine outlasts one settle(). */
    public void untilHome() {
        // At most 20 rounds, each of which can take up to 20 s, so the wait is bounded at about
        // 400 s. It stops as soon as MainActivity is on top.
        for (int i = 0; i < 20 && !(top() instanceof MainActivity); i++)
            settle();
    }

    /** Work on threads of the app's own (an export, a list parsed in the background): the screen settles until TEXT shows. */
    public void waitFor(String text) {
        // At most 10 settles, then a failing assertion whose message is the current screen's
        // texts.
        for (int i = 0; i < 10 && !texts().contains(text); i++)
            settle();
        org.junit.Assert.assertTrue(texts(), texts().contains(text));
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            // The intent must name an explicit component, because its class name selects the
            // activity class to build.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // With CLEAR_TOP, the instance of the same class nearest the top is reused. Screens
            // above it are destroyed together with their request codes, and it receives the intent
            // through onNewIntent before it restarts. For a stack Main, A, B and an intent for
            // Main, B and then A are destroyed and Main resumes. With no such instance, the intent
            // starts a new screen as usual.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                for (int i = stack.size() - 1; i >= 0; i--) {
                    if (stack.get(i).get().getClass() == cls) {
                        while (stack.size() > i + 1) {
                            // The request code is removed first, while stack.size() - 1 still
                            // points at the screen being dropped, so both lists shrink at the same
                            // index.
                            requestCodes.remove(stack.size() - 1);
                            stack.remove(stack.size() - 1).pause().stop().destroy();
                        }
                        stack.get(i).newIntent(intent).restart().resume();
                        settle();
                        return top();
                    }
                }
            }
            // The code comes from the top screen's next recorded startActivityForResult. It is
            // used only when that call's intent filter-equals this one and the code is not
            // negative; otherwise the new screen's result is never delivered.
            Integer requestCode = null;
            if (!stack.isEmpty()) {
                org.robolectric.shadows.ShadowActivity.IntentForResult forResult =
                        shadowOf(top()).getNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(intent) && forResult.requestCode >= 0)
                    requestCode = forResult.requestCode;
                // The current top is paused and stopped before the new screen runs setup, as
                // happens when one activity covers another.
                stack.get(stack.size() - 1).pause().stop();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            stack.add(controller);
            requestCodes.add(requestCode);
            // setup takes the new screen through create, start and resume, so it is showing before
            // settle runs the work it posted.
            controller.setup();
            settle();
            return top();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes from the top down. Only the top screen is still resumed, so only it is paused and
     * stopped; the screens below were stopped when they were covered and are only destroyed.
     */
    private void close() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            try {
                if (i == stack.size() - 1)
                    stack.get(i).pause().stop();
                stack.get(i).destroy();
            } catch (RuntimeException e) {
                // a screen of the previous test that can no longer close is left as it is
            }
        }
        stack.clear();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper until the screen is quiet: no task due and no reply pending for a while. */
    public void settle() {
        // Ends after 12 quiet rounds in a row or after 20 s of real time. A round is busy when the
        // looper had pending work before idling or when hostWork changed something. Each round
        // also sleeps 25 ms so the app's own threads can post their replies, so twelve quiet
        // rounds take at least 12 × 25 = 300 ms of real time.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 12 && System.currentTimeMillis() < end) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            boolean busy = !looper.isIdle();
            // Runs the tasks that fall due within the next 50 ms of looper time and advances the
            // looper clock by that much.
            looper.idleFor(Duration.ofMillis(50));
            busy |= hostWork();
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /** Starts what the app asked for and pops finished activities; true when something changed. */
    private boolean hostWork() {
        // Each call runs all requested services first, then pops finished screens, then handles at
        // most one newly started activity. Any change keeps settle going, so further intents are
        // picked up in later rounds.
        boolean changed = false;
        Intent started;
        // Each service runs to its end before the next one starts, so a service's reply is sent
        // before finished screens are checked.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            startService(started);
            changed = true;
        }
        // A screen that called finish is destroyed. If it was started for a result, that result
        // goes to the new top screen through onActivityResult before the new top restarts and
        // resumes. Popping the last screen leaves the stack empty with nothing resumed.
        while (!stack.isEmpty() && top().isFinishing()) {
            // Removed at the same index before the stack shrinks, so the two lists stay parallel.
            Integer requestCode = requestCodes.remove(stack.size() - 1);
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            Activity done = finished.get();
            finished.pause().stop().destroy();
            if (!stack.isEmpty()) {
                if (requestCode != null)
                    shadowOf(top()).callOnActivityResult(requestCode,
                            shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
                stack.get(stack.size() - 1).restart().resume();
            }
            changed = true;
        }
        if (!stack.isEmpty()) {
            Intent next = shadowOf(app).getNextStartedActivity();
            // Only explicit intents for this package are started here. Implicit intents and
            // intents for other packages, such as links or pickers, are recorded in outside
            // instead.
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(app.getPackageName())) {
                start(next);
                changed = true;
            } else if (next != null)
                outside.add(next);
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends android.app.Service> cls =
                    (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            android.app.Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
            // An IntentService works on its own thread: its work is done when it stops itself.
            for (long end = System.currentTimeMillis() + 20000; service instanceof android.app.IntentService
                    && !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; )
                Thread.sleep(20);
        } catch (ClassNotFoundException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the user's touches ----

    /** A dialog that shows over the top screen (those of screens below are hidden behind it). */
    private boolean onTop(Dialog dialog) {
        // Unwraps ContextWrappers until an Activity or a base context that is no wrapper is
        // reached.
        android.content.Context context = dialog.getContext();
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity))
            context = ((android.content.ContextWrapper) context).getBaseContext();
        // A dialog counts when it is showing and belongs either to the top screen or to no
        // activity at all, such as one made with the application context. Dialogs of covered
        // screens are skipped.
        return dialog.isShowing() && (context == top() || !(context instanceof Activity));
    }

    private List<View> roots() {
        // Each dialog is inserted at index 0, so the last shown dialog comes first and the top
        // screen's window comes last. find and texts therefore look at dialogs before the screen
        // beneath them.
        List<View> roots = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (onTop(dialog) && dialog.getWindow() != null)
                roots.add(0, dialog.getWindow().getDecorView());
        if (top() != null)
            roots.add(top().getWindow().getDecorView());
        return roots;
    }

    /** A view by its id name (e.g. "textViewTitle") or, failing that, by the text it shows. */
    public View find(String what) {
        // getIdentifier returns 0 for an unknown name, so the app package is tried first and then
        // android's own ids. A name that is no id at all can match only by text.
        int id = app.getResources().getIdentifier(what, "id", "ru.lorvabex.citybus");
        if (id == 0)
            id = app.getResources().getIdentifier(what, "id", "android");
        for (View root : roots()) {
            // Within each root the id is tried before the text, and the first root with a match
            // wins.
            View view = id != 0 ? root.findViewById(id) : null;
            if (view == null)
                view = findByText(root, what);
            if (view != null)
                return view;
        }
        // The error names the top screen and lists its texts, showing what could have been found
        // instead.
        throw new AssertionError("No view \"" + what + "\" on " + top().getClass().getSimpleName() + ": " + texts());
    }

    private static View findByText(View view, String text) {
        // A view that is not VISIBLE is skipped together with its whole subtree, so hidden rows
        // never match.
        if (view.getVisibility() != View.VISIBLE)
            return null;
        // The shown text must equal the argument exactly after surrounding whitespace is trimmed.
        // The search goes depth first and returns the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** Taps a view, a list row or a dialog's item; then lets the screen settle. */
    public void tap(String what) {
        // The walk goes up from the found view through its parents. At each level, a parent that
        // is an AdapterView wins first and gets an item click for that row; otherwise the first
        // clickable view, or the first with a click listener, is clicked. When neither is found,
        // the found view itself gets performClick.
        View view = find(what);
        View child = view;
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            // This check comes before the clickable check, so a clickable row inside a list still
            // goes through the list's item click with its position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            if (v.isClickable() || v.hasOnClickListeners()) {
                child = v;
                break;
            }
        }
        child.performClick();
        settle();
    }

    /** Picks row POSITION of the list with id name LIST. */
    public void row(String list, int position) {
        // position counts from the list's first item, while getChildAt counts from the first
        // visible one: with first visible 3, row 5 is child 2. The row must be on screen, or the
        // view passed is null.
        AdapterView<?> view = (AdapterView<?>) find(list);
        view.performItemClick(view.getChildAt(position - view.getFirstVisiblePosition()), position,
                view.getItemIdAtPosition(position));
        settle();
    }

    public void longTap(String what) {
        View view = find(what);
        // The first AbsListView ancestor decides. Its long-click listener gets the row when one is
        // set; otherwise the row's context menu opens. A view outside any list gets
        // performLongClick.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.getParent() instanceof android.widget.AbsListView) {
                android.widget.AbsListView list = (android.widget.AbsListView) v.getParent();
                int position = list.getPositionForView(v);
                if (list.getOnItemLongClickListener() != null)
                    list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
                else
                    list.showContextMenuForChild(v);
                settle();
                return;
            }
        }
        view.performLongClick();
        settle();
    }

    /** Picks an options-menu item by its id name. */
    public void menu(String idName) {
        // Same id lookup as find, first the app package and then android; an unknown name gives id
        // 0.
        int id = app.getResources().getIdentifier(idName, "id", "ru.lorvabex.citybus");
        if (id == 0)
            id = app.getResources().getIdentifier(idName, "id", "android");
        shadowOf(top()).clickMenuItem(id);
        settle();
    }

    /** Taps the plain map of the screen at the point (lat, lon). */
    public void tapMap(double lat, double lon) {
        // The map's toLatLng is sampled at screen points (0, 0) and (100, 100), with index 0 used
        // as latitude and index 1 as longitude. x is where mx(lon) lies between mx of the two
        // samples, scaled to 100 pixels, and y is found the same way with my(lat). For example, a
        // value a quarter of the way from the first sample to the second gives 25.
        PlainMapView map = (PlainMapView) first(top().getWindow().getDecorView(), v -> v instanceof PlainMapView);
        double[] a = map.toLatLng(0, 0), b = map.toLatLng(100, 100);
        float x = (float) ((PlainMapView.mx(lon) - PlainMapView.mx(a[1])) / (PlainMapView.mx(b[1]) - PlainMapView.mx(a[1])) * 100);
        float y = (float) ((PlainMapView.my(lat) - PlainMapView.my(a[0])) / (PlainMapView.my(b[0]) - PlainMapView.my(a[0])) * 100);
        // A down and an up 10 ms later at the same point form one short tap.
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** The first view of the tree below VIEW (VIEW first, then depth first) that MATCH takes, or null. */
    private static View first(View view, java.util.function.Predicate<View> match) {
        // Tests VIEW before its children and returns the first match depth first; only ViewGroups
        // are descended into.
        if (match.test(view))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = first(((ViewGroup) view).getChildAt(i), match);
            if (found != null)
                return found;
        }
        return null;
    }

    public void type(String what, String text) {
        // The found view must be an EditText. Focus is requested and also set on the screen's
        // shadow so getCurrentFocus returns the field, and then setText notifies the field's text
        // watchers.
        EditText field = (EditText) find(what);
        field.requestFocus();
        shadowOf(top()).setCurrentFocus(field);
        field.setText(text);
        settle();
    }

    /** A search in the action bar: TEXT put into the SearchView of the search item shown there, and submitted. */
    public void search(String text) {
        // Takes the first shown search view or search action icon in the top screen's tree. For an
        // icon, the item's action view is used, so the search need not be expanded first. setQuery
        // with submit set to true also fires the query listener's submit.
        View view = first(top().getWindow().getDecorView(), AppHost::isSearch);
        if (view == null)
            throw new AssertionError("No search in the action bar of " + top().getClass().getSimpleName());
        if (view instanceof android.support.v7.view.menu.ActionMenuItemView)
            view = ((android.support.v7.view.menu.ActionMenuItemView) view).getItemData().getActionView();
        ((android.support.v7.widget.SearchView) view).setQuery(text, true);
        settle();
    }

    /** The open search field, or the action bar's icon of an item whose action view is one. */
    private static boolean isSearch(View view) {
        // && binds tighter than ||, so the action-view test applies only to ActionMenuItemView,
        // while any shown SearchView matches on its own.
        return view.isShown() && (view instanceof android.support.v7.widget.SearchView
                || view instanceof android.support.v7.view.menu.ActionMenuItemView
                && ((android.support.v7.view.menu.ActionMenuItemView) view).getItemData().getActionView()
                instanceof android.support.v7.widget.SearchView);
    }

    public void back() {
        // The dialog over the top screen is cancelled rather than dismissed, so its cancel
        // listener runs as it would for the back key. The screen gets onBackPressed only when no
        // such dialog is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (onTop(dialog)) {
                dialog.cancel();
                settle();
                return;
            }
        }
        top().onBackPressed();
        settle();
    }

    /** The texts on the screen (dialogs first), one per line, and the last toast. */
    public String texts() {
        // Texts come in roots() order, dialogs before the screen, and the latest toast is appended
        // last with a [toast] prefix.
        StringBuilder out = new StringBuilder();
        for (View root : roots())
            collect(root, out);
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null)
            out.append("[toast] ").append(toast).append('\n');
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden subtrees are skipped. Each non-empty TextView, which includes buttons and edit
        // fields, adds one line before its children are visited.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0)
                out.append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), out);
        }
    }

    /** Writes target/NAME.png (the screen, dialogs drawn over it) and target/NAME.txt (its texts). */
    public void snapshot(String name) throws Exception {
        View decor = top().getWindow().getDecorView();
        // Width and height are at least 1, so createBitmap does not fail on a screen that has not
        // been laid out.
        int width = Math.max(decor.getWidth(), 1), height = Math.max(decor.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        List<View> roots = roots();
        // Roots are drawn in reverse, so the screen is painted first and the dialogs over it, with
        // the last shown dialog on top. Each root is centred by half the size difference, clamped
        // at 0: a 300 × 200 dialog on a 480 × 800 screen is drawn at (90, 300).
        for (int i = roots.size() - 1; i >= 0; i--) {
            View root = roots.get(i);
            canvas.save();
            canvas.translate(Math.max(0, (width - root.getWidth()) / 2), Math.max(0, (height - root.getHeight()) / 2));
            root.draw(canvas);
            canvas.restore();
        }
        // Both files go under target relative to the working directory, and the text file begins
        // with the top screen's class name.
        new File("target").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (OutputStreamWriter txt = new OutputStreamWriter(new FileOutputStream("target/" + name + ".txt"), "UTF-8")) {
            txt.write(top().getClass().getSimpleName() + "\n" + texts());
        }
    }

    /**
     * Robolectric's activity manager answers Activity.createPendingResult with null; with this shadow
     * (named in robolectric.properties) the PendingIntent, once sent, hands its code and
     * data to the activity's onActivityResult, as the activity manager does.
     */
    @org.robolectric.annotation.Implements(Activity.class)
    public static class PendingResult extends org.robolectric.shadows.ShadowActivity {
        /**
         * The activity whose createPendingResult was called, injected by Robolectric.
         */
        @org.robolectric.annotation.RealObject
        private Activity activity;

        @org.robolectric.annotation.Implementation
        protected android.app.PendingIntent createPendingResult(final int requestCode, Intent data, int flags) {
            // The action is unique per request code and per activity instance, so two screens or
            // two requests never share a receiver.
            String action = "AppHost.RESULT." + requestCode + "." + System.identityHashCode(activity);
            // The receiver unregisters itself on the first broadcast, so each pending result is
            // delivered once. getResultCode is the code the sender passed to send, for example
            // RESULT_OK from the download service, and the broadcast intent becomes the result
            // data.
            activity.getApplication().registerReceiver(new android.content.BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    activity.getApplication().unregisterReceiver(this);
                    shadowOf(activity).callOnActivityResult(requestCode, getResultCode(), intent);
                }
            }, new android.content.IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            // The broadcast is limited to this package and made mutable so the sender can add its
            // data, and the request code is reused as the PendingIntent's own request code.
            return android.app.PendingIntent.getBroadcast(activity, requestCode, new Intent(data).setAction(action)
                    .setPackage(activity.getPackageName()), flags | android.app.PendingIntent.FLAG_MUTABLE);
        }
    }

    /**
     * A phone's geocoder service: with this shadow (named in robolectric.properties) Geocoder's lookups are answered
     * by the stand-in geocoder (geocode-maps.yandex.ru on the stand-in server), the nearest places to a point or the
     * places that a name finds, with what the app reads of an Address.
     */
    @org.robolectric.annotation.Implements(android.location.Geocoder.class)
    public static class PhoneGeocoder {
        @org.robolectric.annotation.Implementation
        protected static boolean isPresent() {
            // Makes Geocoder.isPresent true, so code that checks it first goes on to the lookups
            // below.
            return true;
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults)
                throws java.io.IOException {
            // The query puts longitude first, each value formatted with six decimals in the root
            // locale so the separator is always a dot. Latitude 10.5 and longitude 20.25 give
            // 20.250000,10.500000.
            return lookup(String.format(java.util.Locale.ROOT, "%f,%f", longitude, latitude), maxResults);
        }

        @org.robolectric.annotation.Implementation
        protected List<android.location.Address> getFromLocationName(String name, int maxResults) throws java.io.IOException {
            return lookup(name, maxResults);
        }

        private static List<android.location.Address> lookup(String geocode, int maxResults) throws java.io.IOException {
            // The query text is URL-encoded as UTF-8, and the results parameter asks for at most
            // maxResults places.
            java.net.URL url = new java.net.URL("http://geocode-maps.yandex.ru/1.x/?format=json&results=" + maxResults
                    + "&geocode=" + java.net.URLEncoder.encode(geocode, "UTF-8"));
            List<android.location.Address> result = new ArrayList<>();
            try (java.io.InputStream in = url.openStream()) {
                // Every place must carry the full path down to LocalityName and the country
                // fields. Any missing key throws JSONException, which is rethrown as IOException,
                // so the whole lookup fails the way Geocoder callers are declared to handle.
                org.json.JSONArray members = new org.json.JSONObject(new String(in.readAllBytes(), "UTF-8"))
                        .getJSONObject("response").getJSONObject("GeoObjectCollection").getJSONArray("featureMember");
                for (int i = 0; i < members.length(); i++) {
                    org.json.JSONObject place = members.getJSONObject(i).getJSONObject("GeoObject");
                    org.json.JSONObject country = place.getJSONObject("metaDataProperty").getJSONObject("GeocoderMetaData")
                            .getJSONObject("AddressDetails").getJSONObject("Country");
                    // pos is "lon lat"
                    String[] pos = place.getJSONObject("Point").getString("pos").split(" ");
                    // Addresses use the default locale. Only the first address line, locality,
                    // country name and code, and the point are filled.
                    android.location.Address address = new android.location.Address(java.util.Locale.getDefault());
                    address.setAddressLine(0, place.getString("name"));
                    address.setLocality(country.getJSONObject("AdministrativeArea").getJSONObject("SubAdministrativeArea")
                            .getJSONObject("Locality").getString("LocalityName"));
                    address.setCountryName(country.getString("CountryName"));
                    address.setCountryCode(country.getString("CountryNameCode"));
                    address.setLatitude(Double.parseDouble(pos[1]));
                    address.setLongitude(Double.parseDouble(pos[0]));
                    result.add(address);
                }
            } catch (org.json.JSONException e) {
                throw new java.io.IOException(e);
            }
            return result;
        }
    }
}
