/*
 * Declares the application class, which only forwards onCreate to Application and adds no setup of
 * its own.
 */
package ru.lorvabex.citybus.lib;

import android.app.Application;

public class LorvaBexApplication extends Application {
    private static final String TAG = LorvaBexApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
