/*
 * Runs the app once under Robolectric from system properties and records every step. The fix comes
 * from -Dlocation or the AppHost demo point. The first screen comes from the launcher or from an
 * explicit intent built from -Dactivity and -Dextras. Each entry of -Dtouches has the form
 * kind:arg and is dispatched to the matching AppHost action. After each one the fix is reported
 * again, the host settles, and a numbered snapshot and text dump are written.
 */
package ru.lorvabex.citybus.lib;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): a new install of the app in Robolectric, opened through the launcher intent or
 * the activity that -Dactivity names (with -Dextras=key=value,…), then the touches of -Dtouches, each followed by
 * a numbered screenshot and text dump in target/. -Dlocation=lat,lon gives the phone's fix, reported again after
 * each touch.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class Start {
    @Test
    public void start() throws Exception {
        // Only the first two comma-separated parts are read: fewer throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String[] location = System.getProperty("location", AppHost.DEMO_LAT + "," + AppHost.DEMO_LON).split(",");
        double lat = Double.parseDouble(location[0]), lon = Double.parseDouble(location[1]);
        AppHost host = new AppHost(lat, lon);

        String activity = System.getProperty("activity", "");
        if (activity.isEmpty()) {
            host.launch();
        } else {
            // A name without a dot is taken as a class in ru.lorvabex.citybus.lib; for example
            // "MapActivity" becomes ru.lorvabex.citybus.lib.MapActivity.
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(),
                    activity.contains(".") ? activity : "ru.lorvabex.citybus.lib." + activity);
            for (String extra : System.getProperty("extras", "").split(",")) {
                // Splitting at the first '=' only lets values contain '='. Entries without one,
                // including the single empty entry left by an unset property, are skipped, and
                // values can never contain commas.
                String[] pair = extra.split("=", 2);
                if (pair.length == 2)
                    intent.putExtra(pair[0], value(pair[1]));
            }
            host.start(intent);
        }
        host.snapshot("screen-0");
        System.out.println(host.texts());

        int step = 0;
        for (String touch : System.getProperty("touches", "").split(";")) {
            touch = touch.trim();
            if (touch.isEmpty())
                continue;
            // The limit of 2 keeps any further colons in arg. For example "row:listViewMenu/1"
            // becomes host.row("listViewMenu", 1), "type:id=text" splits at the first '=', and
            // "map:lat,lon" takes two doubles.
            String[] parts = touch.split(":", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            switch (parts[0]) {
                case "tap": host.tap(arg); break;
                case "long": host.longTap(arg); break;
                case "row": host.row(arg.substring(0, arg.indexOf('/')), Integer.parseInt(arg.substring(arg.indexOf('/') + 1))); break;
                case "menu": host.menu(arg); break;
                case "type": host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1)); break;
                case "map": host.tapMap(Double.parseDouble(arg.split(",")[0]), Double.parseDouble(arg.split(",")[1])); break;
                case "search": host.search(arg); break;
                case "back": host.back(); break;
                default: throw new IllegalArgumentException("Unknown touch: " + touch);
            }
            // The phone's GPS goes on reporting the fix: a screen that asked for updates since gets it.
            host.setLocation(lat, lon);
            host.settle();
            step++;
            host.snapshot("screen-" + step);
            System.out.println("--- " + step + ": " + touch + "\n" + host.texts());
        }
    }

    /**
     * Converts "true" or "false" to Boolean and whole numbers to Long, so "RouteId=1" arrives as
     * the long extra the screens read. Anything else, such as "1.5", stays a String.
     */
    private static java.io.Serializable value(String text) {
        if (text.equals("true") || text.equals("false"))
            return Boolean.valueOf(text);
        try {
            return Long.valueOf(text);
        } catch (NumberFormatException e) {
            return text;
        }
    }
}
