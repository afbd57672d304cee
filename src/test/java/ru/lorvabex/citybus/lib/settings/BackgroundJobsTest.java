/*
 * Tests of the background picture screen: a grid tap asks for confirmation,
 * LorvaBexDownloadService downloads the image, and the saved file's path is stored in the default
 * preferences. The service is also started directly, with a PendingIntent result, an output file
 * name and a URL passed as extras, to show that a failed download leaves no file behind. Further
 * tests feed the screen an image URI that has no file path, and replay leaving the screen while
 * the list is still loading. Each test builds its own AppHost.
 */
package ru.lorvabex.citybus.lib.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import ru.lorvabex.citybus.lib.AppHost;
import ru.lorvabex.citybus.lib.services.LorvaBexDownloadService;

/** J34, J38: a background image chosen from the list and downloaded by the download service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class BackgroundJobsTest {
    @Test
    public void chooseAndDownload() {
        AppHost host = new AppHost();
        host.launch();
        host.start(new Intent(host.top(), BackgroundSettingsActivity.class));
        // The first grid cell is the picture titled "Утро", and tapping it opens a yes/no
        // confirmation naming it.
        host.row("gridView", 0);
        assertTrue(host.texts().contains("Сделать «Утро» фоном?"));
        host.tap("Да");
        assertTrue(host.texts(), host.texts().contains("[toast] Фон загружен"));
        String path = PreferenceManager.getDefaultSharedPreferences(host.top())
                .getString("ru.lorvabex.krasbus.PROPERTY_GENERAL_BACKGROUND", null);
        // The stored preference is the absolute path of the downloaded file; the file must exist
        // and be non-empty, so an empty file left by a broken download would not pass.
        assertTrue(path, path.endsWith("/94a46411.png") && new File(path).length() > 0);
    }

    @Test
    public void failedDownloadLeavesNoFile() throws Exception {
        AppHost host = new AppHost();
        // launch() returns the context that serves as the intent's source, so the settings screen
        // opens on top of the launched app.
        Activity screen = host.start(new Intent(host.launch(), BackgroundSettingsActivity.class));
        File file = new File(screen.getExternalFilesDir(null), "missing.png");
        // The service reports back through this PendingIntent with request code 1; its extras give
        // the result target, the output path and the URL to fetch.
        PendingIntent result = screen.createPendingResult(1, new Intent(), 0);
        screen.startService(new Intent(screen, LorvaBexDownloadService.class)
                .putExtra("ru.lorvabex.krasbus.EXTRA_INTENT", result)
                .putExtra("ru.lorvabex.krasbus.EXTRA_NAME", file.getPath())
                .putExtra("ru.lorvabex.krasbus.EXTRA_URL", "http://backgrounds.example/full/missing.png"));
        // settle() runs the service and any pending callbacks; afterwards the target file must not
        // exist and no success toast may appear.
        host.settle();
        assertFalse(file.exists());
        assertFalse(host.texts().contains("Фон загружен"));
    }

    @Test
    public void imageWithoutAFilePathIsRefused() {
        AppHost host = new AppHost();
        Activity screen = host.start(new Intent(host.launch(), BackgroundSettingsActivity.class));
        // "action_other" starts an outside image picker that host.outside records; receiveResult
        // then answers it with a content URI that has no file path behind it, which the screen
        // rejects with the failure toast.
        host.menu("action_other");
        shadowOf(screen).receiveResult(host.outside.get(0), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://photos.example/image/1")));
        assertTrue(host.texts(), host.texts().contains("[toast] Не удалось выполнить операцию"));
    }

    @Test
    public void listLeftWhileLoadingLoadsOnReturn() {
        AppHost host = new AppHost();
        // the screen is left and opened again before the list's reply is handled
        BackgroundSettingsActivity screen = Robolectric.buildActivity(BackgroundSettingsActivity.class)
                .create().start().resume().pause().resume().get();
        host.settle();
        assertEquals(3, ((GridView) screen.findViewById(ru.lorvabex.citybus.lib.R.id.gridView)).getCount());
        assertEquals(View.GONE, screen.findViewById(ru.lorvabex.citybus.lib.R.id.progressBarProcess).getVisibility());
    }
}
